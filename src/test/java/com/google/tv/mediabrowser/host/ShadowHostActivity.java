package com.google.tv.mediabrowser.host;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's activities, as Robolectric's, but Back pops the fragment back stack before it
 * finishes the activity, as the platform does; Robolectric's shadow only finishes it.
 */
@Implements(Activity.class)
public class ShadowHostActivity extends ShadowActivity {
  @RealObject
  private Activity realActivity;

  @Implementation
  @Override
  protected void onBackPressed() {
    FragmentManager fragments = realActivity.getFragmentManager();
    if (fragments.isStateSaved() || !fragments.popBackStackImmediate()) {
      realActivity.finish();
    }
  }
}
