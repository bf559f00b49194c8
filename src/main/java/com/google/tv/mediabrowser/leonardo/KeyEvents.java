/*
 * Decides whether a repeat of a held navigation key should be dropped, to slow scrolling.
 */
package com.google.tv.mediabrowser.leonardo;

import android.view.KeyEvent;

/**
 * Utility class for dealing with common {@link KeyEvent} inspection cases.
 */
public class KeyEvents {

  /**
   * Repeated navigation key events can scroll too fast, so every other repeat
   * among the first 40 repeats is skipped.
   *
   * @return true if the event is such a repeat and should be skipped.
   */
  public static boolean shouldSkipNavigationEvent(KeyEvent event) {
    // Repeat counts 2, 4, ... 38 are skipped. The first press (0), odd repeats and every repeat
    // from 40 on pass.
    return event.getRepeatCount() != 0 && event.getRepeatCount() < 40
        && event.getRepeatCount() % 2 == 0;
  }
}
