package com.google.tv.mediabrowser.host;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's activities: Back pops the fragment back stack as the platform does, and finishes the
 * activity when there is nothing to pop. Robolectric's own shadow only finishes.
 */
@Implements(Activity.class)
public class ShadowHostActivity extends ShadowActivity {
  @RealObject private Activity activity;

  @Implementation
  @Override
  protected void onBackPressed() {
    FragmentManager fragments = activity.getFragmentManager();
    if (fragments.isStateSaved() || !fragments.popBackStackImmediate()) {
      activity.finish();
    }
  }
}
