/*
 * Inflates layouts against a fixed parent ViewGroup, so new views get layout parameters generated
 * by that parent without being added to it.
 */
package com.google.tv.mediabrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Simple abstraction of a LayoutInflater like class which always inflates
 * against another ViewGroup without attaching to it.
 */
public class InflateHelper {
  private final LayoutInflater inflater;
  private final ViewGroup viewGroup;

  /**
   * Constructor
   *
   * @param context context
   * @param viewGroup view whose layout parameters are used for inflated views
   */
  public InflateHelper(Context context, ViewGroup viewGroup) {
    this.viewGroup = viewGroup;
    inflater = LayoutInflater.from(context);
  }

  /**
   * "Inflate" a view from a layout.
   *
   * @param layoutId Resource ID to be inflated.
   * @return view as if via {@link LayoutInflater#inflate(int, ViewGroup, boolean)}
   */
  public View loadView(int layoutId) {
    // With attachToRoot false the inflated view itself is returned, and the caller decides where
    // to add it.
    return inflater.inflate(layoutId, viewGroup, false);
  }
}
