package com.google.tv.mediabrowser.gui;

import android.content.res.Resources;

import com.google.tv.mediabrowser.R;

/**
 * An order of an item in a sequence. Useful when building a GUI component which needs to display N
 * of M items (i.e., "3 of 4").
 */
public final class SequenceOrder {

  /**
   * One-based position shown as X in "X of Y"; nothing here checks it against sequenceSize.
   */
  public int numberInSequence;

  public int sequenceSize;

  /**
   * Returns a string representing this sequence order in the format X of Y using the given
   * resources.
   */
  public String formatUsing(Resources resources) {
    // The numbers are passed as format arguments to the n_of_m string.
    return resources.getString(R.string.n_of_m, numberInSequence, sequenceSize);
  }

}
