/*
 * A suggestion for a free-text search: it stores the normalized text, or null when nothing is
 * left, plus a probability that defaults to 1.0.
 */
package com.google.tv.mediabrowser.search;

import android.content.Context;
import android.net.Uri;

import com.google.tv.mediabrowser.R;

/**
 * Simple text-based suggestion.
 */
public class SimpleTextSuggestion implements Suggestion {
  private final String text;
  private final double probability;

  public SimpleTextSuggestion(String text) {
    this(text, 1.0);
  }

  public SimpleTextSuggestion(String text, double probability) {
    this.probability = probability;
    String normText = SuggestionProvider.normalizeText(text);
    // A query of only spaces becomes null, so describe shows the prefix alone and addParameters
    // adds no text parameter.
    if (normText.length() == 0) {
      normText = null;
    }
    this.text = normText;
  }

  @Override
  public String describe(Context context) {
    // Returns the prefix alone, or the prefix plus the formatted text string.
    return context.getString(R.string.suggestion_prefix) +
        (text != null ? (" " +
            context.getString(R.string.suggestion_with_text, text)) : "");
  }

  public String getText() {
    return text;
  }

  @Override
  public double getProbability() {
    return probability;
  }

  @Override
  public void addParameters(Uri.Builder builder) {
    if (text != null && text.length() > 0) {
      builder.appendQueryParameter("text", text);
    }
  }
}
