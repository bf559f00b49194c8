package com.google.tv.mediabrowser.leonardo.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Utility helper class for unit conversion.
 */
public class UnitConverter {
  /**
   * Converts dpi to pixels.
   */
  public static int dpi2pix(int dpi, Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // The result is truncated toward zero. For example, density 1.5 and 7 dp give 10.5, which
    // becomes 10 px.
    return (int)(metrics.density*dpi);
  }

  public static float density(Context context) {
    return context.getResources().getDisplayMetrics().density;
  }
}
