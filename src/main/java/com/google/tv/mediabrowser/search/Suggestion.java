/*
 * One search choice: its display text, its rank and its URI query parameters.
 */
package com.google.tv.mediabrowser.search;

import android.content.Context;
import android.net.Uri;

/**
 * Single suggestion.
 */
public interface Suggestion {
  String describe(Context context);

  double getProbability();

  void addParameters(Uri.Builder builder);
}
