package com.google.tv.libraries.leonardo;

import android.app.Activity;
import android.os.Bundle;

/**
 * An {@link Activity} that manages a {@link Leonardo} instance.
 * <p/>
 * To use, define a new {@link LeonardoActivity} subclass, and add an activity
 * declaration to your AndroidManifest.xml:
 * <p/>
 * <pre>{@code
 * <activity android:name=".YourLeonardoActivity">
 *   <intent-filter>
 *   </intent-filter>
 * </activity>}
 * </pre>
 */
public class LeonardoActivity extends Activity {

  private Leonardo leonardo;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created in onCreate, so leonardo() returns null before that call.
    leonardo = createLeonardo();
    if (shouldSetLeonardoContentView()) {
      // Return false from shouldSetLeonardoContentView to embed leonardo.view() in your own layout
      // instead.
      setContentView(leonardo.view());
    }
  }

  /**
   * Override point to allow subclasses to create a subclass of {@link Leonardo}.
   */
  protected Leonardo createLeonardo() {
    return new Leonardo(this);
  }

  /**
   * Get the {@link Leonardo} instance associated with this {@link android.app.Activity}.
   */
  protected final Leonardo leonardo() {
    return leonardo;
  }

  /**
   * Convenience method to return the {@link LeonardoContext} associated with this
   * {@link android.app.Activity}'s {@link Leonardo} instance.
   */
  protected final LeonardoContext leonardoContext() {
    return leonardo.context();
  }

  /**
   * Sets whether this Activity should automatically set Leonardo's view as the primary content view
   * of this Activity.
   */
  protected boolean shouldSetLeonardoContentView() {
    return true;
  }
}
