package com.google.tv.libraries.leonardo.impl.gl;

import android.opengl.GLES10;

/**
 * A class that provides additional functionality for Leonardo support in the OpenGL library.
 */

public class GLLeonardo {
  public final GLColor backgroundColor = new GLColor(0, 0, 0, 1);
  public GLElement contentElement;
  public boolean skipsOffscreenElements;

  public final GLLeonardoContext context = new GLLeonardoContext();

  /**
   * Sets up any needed data structures or other information.
   * This method should be called when the GLSurfaceView starts up (in the onSurfaceCreated method).
   */
  public final void create() {
    context.onCreate();
  }

  /**
   * Resizes this library.
   *
   * <p>Should be called when the OpenGL surface changes (from within the onSurfaceChanged method).
   *
   * @param width  new viewport width
   * @param height new viewport height
   */
  public final void resize(int width, int height) {
    context.onResize(width, height);
  }

  /**
   * Sets the time delta used when drawing this library.
   *
   * @param drawTimeDelta the time elapsed (in seconds) since the last frame
   */
  public final void setDrawTimeDelta(float drawTimeDelta) {
    context.drawTimeDelta = drawTimeDelta;
  }

  /**
   * Draws a single frame.
   * <p/>
   * <p>Should be called from the onDrawFrame method of the GLSurfaceView.Renderer class. This method
   * also calls willDrawFrame and didDrawFrame (along with clearing the background).
   */
  public final void draw() {
    // Both flags are reset before drawing so that only changes made during this frame set them
    // again.
    context.needsDraw = false;
    context.didUpdate = false;

    // The element setting is copied into the context each frame, so changes take effect on the
    // next draw.
    context.skipsOffscreenElements = skipsOffscreenElements;

    // willDrawFrame always runs before the clear and didDrawFrame always after the content. Both
    // run even when there is no content element, leaving only the background.
    context.willDrawFrame();
    {
      // The background color is read on every frame, so changing its fields takes effect without
      // any other call.
      GLES10.glClearColor(backgroundColor.red, backgroundColor.green, backgroundColor.blue,
          backgroundColor.alpha);
      GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT);
      if (contentElement != null) {
        contentElement.draw();
      }
    }
    context.didDrawFrame();
  }

  /**
   * Returns whether this library currently needs to be redrawn.
   * <p/>
   * <p>This method may be used to decide if the GLSurfaceView's render mode should be
   * continuous or when dirty.
   */
  public final boolean needsDraw() {
    return context.needsDraw;
  }

  /**
   * Returns the number of bytes of images currently in memory.
   */
  public final int loadedImagesByteCount() {
    return context.loadedImagesByteCount;
  }

  /**
   * Returns the number of images currently in memory.
   */
  public final int loadedImageCount() {
    return context.loadedImageCount;
  }

  /**
   * Returns the peak value of loadedImagesByteCount.
   */
  public final int peakLoadedImagesByteCount() {
    return context.peakLoadedImagesByteCount;
  }

  /**
   * Returns the peak value of loadedImageCount.
   */
  public final int peakLoadedImageCount() {
    return context.peakLoadedImageCount;
  }

  /**
   * Returns whether anything in the layout has "changed" since the last frame.
   */
  public final boolean didUpdate() {
    return context.didUpdate;
  }

  /**
   * Destroys all resources associated with this library.
   */
  public final void destroy() {
    context.onDestroy();
  }
}
