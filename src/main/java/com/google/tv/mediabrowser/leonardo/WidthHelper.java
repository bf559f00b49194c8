/*
 * Computes the width of one folder item by dividing a usable screen width by the column count,
 * where the usable width depends on the layout.
 */
package com.google.tv.mediabrowser.leonardo;

import android.content.Context;
import android.content.res.Resources;

import com.google.tv.mediabrowser.R;

/**
 * Helper class to get different element widths given a {@link FolderLayout}.
 *
 */
public class WidthHelper {
  public static int getItemWidth(Context context, FolderLayout layout, int numColumns) {
    // Return the element width that can be shared between layout types.
    Resources resources = context.getResources();

    int displayWidth = resources.getDisplayMetrics().widthPixels;
    int scrollbarOffset = resources.getDimensionPixelSize(R.dimen
        .action_bar_width);
    int actionbarOffset = resources.getDimensionPixelSize(R.dimen
        .more_button_width);

    int width;
    switch (layout) {
      case GRID:
        // For example a 1920 pixel display with an 80 pixel offset and 4 columns gives (1920 - 80)
        // / 4 = 460; integer division drops any remainder, and zero columns throws
        // ArithmeticException.
        width = (displayWidth - scrollbarOffset) / numColumns;
        break;
      case STRIPE:
        width = displayWidth / numColumns;
        break;
      case SHELVES:
        width = (displayWidth - scrollbarOffset - actionbarOffset) / numColumns;
        break;
      default:
        throw new IllegalArgumentException("Layout not supported: " + layout);
    }
    return width;
  }

}
