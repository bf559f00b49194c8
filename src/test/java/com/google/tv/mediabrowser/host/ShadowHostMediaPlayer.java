package com.google.tv.mediabrowser.host;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's media player, as Robolectric's, but pause() does nothing once playback has
 * completed, as the platform's player does; Robolectric's pauses at the end, so that the next
 * start() completes at once instead of playing the video again from its start.
 */
@Implements(MediaPlayer.class)
public class ShadowHostMediaPlayer extends ShadowMediaPlayer {
  @Implementation
  @Override
  protected void _pause() {
    if (getState() != State.PLAYBACK_COMPLETED) {
      super._pause();
    }
  }
}
