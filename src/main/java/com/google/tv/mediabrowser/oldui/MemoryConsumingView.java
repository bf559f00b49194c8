/*
 * Declares only two lifecycle hooks; no state lives here.
 */
package com.google.tv.mediabrowser.oldui;

// A view that consumes a lot of memory and is told when its parent pauses or
// resumes.
public interface MemoryConsumingView {
  void onPause();
  void onResume();
}
