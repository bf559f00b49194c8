package com.google.tv.libraries.leonardo;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Plays the GL thread of a {@link GLSurfaceView} under Robolectric, where the view never gets a
 * surface: it creates and sizes the surface through the view's renderer, then posts its
 * onDrawFrame on the main looper once a frame while the clock advances. GLES calls do nothing.
 */
public final class GLThreadDriver {

  /** The time between two frames. */
  public static final long FRAME_MILLIS = 16;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private GLSurfaceView.Renderer renderer;

  private final Runnable drawFrame = new Runnable() {
    @Override public void run() {
      renderer.onDrawFrame(null);
    }
  };

  /** Takes the renderer of {@code view}, a GLSurfaceView, and gives it a surface of that size. */
  public void attach(View view, int width, int height) {
    try {
      Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
      field.setAccessible(true);
      renderer = (GLSurfaceView.Renderer) field.get(view);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    renderer.onSurfaceCreated(null, null);
    renderer.onSurfaceChanged(null, width, height);
  }

  /** Draws {@code count} frames, running the main looper's tasks as they fall due. */
  public void runFrames(int count) {
    for (int i = 0; i < count; i++) {
      handler.post(drawFrame);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MILLIS));
    }
  }

  /** Draws frames for at least {@code millis} of clock time. */
  public void runFor(long millis) {
    runFrames((int) ((millis + FRAME_MILLIS - 1) / FRAME_MILLIS));
  }

  /** Runs the main looper's due tasks without drawing or advancing the clock. */
  public void runUntilIdle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
