/*
 * Declares the steps a folder viewer exposes, addressed by item index within the folder set
 * through setFolder. Runnables passed in signal when an asynchronous load, animation or playback
 * has finished.
 */
package com.google.tv.mediabrowser.oldui;

import com.google.tv.mediabrowser.data.MediaFolder;

public interface MediaViewer {
  // Sets the folder of media that is to be shown.
  void setFolder(MediaFolder folder);

  // Cancels all callbacks.
  void cancelAll();

  // Shows a spinner at the given index.
  void showSpinner(int index);

  // Loads a thumbnail bitmap but does not display it.
  void loadThumbnail(int index, Runnable callback);

  // Loads a media element.
  void loadMediaElement(int index, Runnable callback);

  // Starts playing a video
  void startVideoPlayback(Runnable callback);

  // Shows a media element (without animation)
  void showImmediately(int index, boolean userInitiated);

  // Shows a media element with animation
  void showWithAnimation(int index, Runnable callback);

  // pauses playback of current media
  void pauseVideoPlayback();

  // resumes playback of current media
  void resumeVideoPlayback();
}
