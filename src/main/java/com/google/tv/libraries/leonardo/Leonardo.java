package com.google.tv.libraries.leonardo;

import android.content.Context;
import android.opengl.GLES10;
import android.util.Log;
import android.view.View;

import com.google.tv.libraries.leonardo.impl.gl.GLLeonardo;
import com.google.tv.libraries.leonardo.impl.gl.GLLeonardoContext;
import com.google.tv.libraries.leonardo.impl.util.DeltaTimer;

/**
 * The entry point to the Leonardo graphics API.
 * <p/>
 * Access a {@link Leonardo} instance from an {@link android.app.Activity} or other Android
 * {@link android.content.Context} that provides access to GL.
 * TODO: document the GL context interface
 * <p/>
 * When using Leonardo from an {@link android.app.Activity}, a subclass of
 * {@link LeonardoActivity} may be used to automatically create Leonardo and set its view as content.
 * TODO: document the Leonardo lifecycle interface
 */
public class Leonardo {

  /**
   * Connects the user-thread object graph to the GL renderer through a kernel that drives the sync
   * and draw callbacks.
   */
  private static final String LOG_TAG = Leonardo.class.getSimpleName();

  private final LeonardoKernel kernel;
  private final LeonardoContext context;
  private final RootElement rootElement;

  private GLLeonardo glLeonardo;
  /**
   * Set on the GL thread after a draw and consumed during the next sync, where the GL image
   * statistics are copied back to this thread.
   */
  boolean glLeonardoDidUpdate;
  int loadedGLImageCount;
  int loadedGLImagesByteCount;
  int peakLoadedGLImageCount;
  int peakLoadedGLImagesByteCount;

  /**
   * Create a Leonardo instance from an Android context that may be used to access GL.
   *
   * @param androidContext The Android context that provides access to GL.
   */
  public Leonardo(Context androidContext) {
    kernel = new LeonardoKernel(androidContext) {
      private final DeltaTimer deltaTimer = new DeltaTimer();

      @Override protected void preSync() {
        context.userSync();
      }

      // Mirrors counters the GL side reported, then syncs the object graph. A frame is requested
      // only if something changed or GL still has pending work such as an animation.
      @Override protected void sync() {
        boolean needsDraw = false;
        if (glLeonardoDidUpdate) {
          glLeonardoDidUpdate = false;
          updateFromGLLeonardo();
        }
        context.sync();
        if (context.isDirty) {
          context.isDirty = false;
          needsDraw = true;
        }
        if (glLeonardo.needsDraw()) {
          needsDraw = true;
        }
        if (needsDraw) {
          kernel.requestDrawFrame();
        }
      }

      @Override protected void postSync() {
        context.postSync();
      }

      @Override protected void glCreate() {
        debug("=== GL create ===");
        // Diagnostic output of the driver and its limits, written once each time the GL context is
        // created.
        debug("GL version: " + GLES10.glGetString(GLES10.GL_VERSION));
        debug("GL vendor: " + GLES10.glGetString(GLES10.GL_VENDOR));
        debug("GL renderer: " + GLES10.glGetString(GLES10.GL_RENDERER));
        debug("GL extensions: " + GLES10.glGetString(GLES10.GL_EXTENSIONS));
        // create runs before the GL_MAX_* queries below because they read from glLeonardo's
        // context.
        glLeonardo().create();
        debug("GL_MAX_TEXTURE_SIZE: " + glLeonardo().context.glGetInteger(GLES10.GL_MAX_TEXTURE_SIZE));
        debug("GL_MAX_TEXTURE_UNITS: " + glLeonardo().context.glGetInteger(GLES10.GL_MAX_TEXTURE_UNITS));
        debug("GL_MAX_MODELVIEW_STACK_DEPTH: " + glLeonardo().context.glGetInteger(GLES10.GL_MAX_MODELVIEW_STACK_DEPTH));
        deltaTimer.start();
      }

      @Override protected void glResize(int width, int height) {
        glLeonardo.resize(width, height);
      }

      @Override protected void glDrawFrame() {
        glLeonardo.setDrawTimeDelta(deltaTimer.timeDelta());
        glLeonardo.draw();
        if (glLeonardo.needsDraw()) {
          kernel.requestDrawFrame();
        }
        // GL-side statistics changed, so a sync back to the user thread is scheduled to pick them
        // up in sync().
        if (glLeonardo.didUpdate()) {
          glLeonardoDidUpdate = true;
          kernel.setNeedsSyncBack();
        }
      }

      @Override protected void glDestroy() {
        debug("=== GL destroy ===");
        deltaTimer.stop();
        glLeonardo.destroy();
      }
    };

    // Every layout change is forwarded to onResize, even when the size itself has not changed.
    kernel.view().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View view, int left, int top, int right, int bottom,
          int oldLeft, int oldTop, int oldRight, int oldBottom) {
        onResize();
      }
    });

    // The Android context is passed to the kernel before this field is assigned, so the kernel
    // callbacks above must not run until the constructor has finished.
    context = new LeonardoContext(androidContext) {
      @Override GLLeonardoContext glContext() {
        return glLeonardo().context;
      }

      @Override public void checkThread() {
        kernel.checkThread();
      }

      @Override void setNeedsSync() {
        kernel.setNeedsSync();
      }

      @Override void setNeedsSyncBack() {
        kernel.setNeedsSyncBack();
      }
    };

    rootElement = new RootElement(this);
    // The root is retained for the lifetime of this instance, which keeps the content hierarchy
    // referenced.
    rootElement.retain();
  }

  /**
   * Return the LeonardoContext for this Leonardo instance.
   * TODO: move to API
   */
  public final LeonardoContext context() {
    return context;
  }

  /**
   * Return the Android view which contains all Leonardo content.
   */
  public final View view() {
    return kernel.view();
  }

  /**
   * The width of the Leonardo view.
   */
  public final int width() {
    return view().getWidth();
  }

  /**
   * The height of the Leonardo view.
   */
  public final int height() {
    return view().getHeight();
  }

  /**
   * Return the total number of images loaded by Leonardo.
   *
   * @return The current number of loaded images.
   */
  public final int loadedImageCount() {
    return context.loadedImageCount;
  }

  /**
   * Return the total byte size of images loaded by Leonardo.
   *
   * @return The byte size of all loaded images.
   */
  public final int loadedImagesByteCount() {
    return context.loadedImagesByteCount;
  }

  /**
   * Return the highest number of images ever loaded at once by Leonardo.
   *
   * @return The highest-ever number of loaded images.
   */
  public final int peakLoadedImageCount() {
    return context.peakLoadedImageCount;
  }

  /**
   * Return the highest total byte size of images loaded by Leonardo.
   *
   * @return The highest-ever byte size of loaded images.
   */
  public final int peakLoadedImagesByteCount() {
    return context.peakLoadedImagesByteCount;
  }

  public final int loadedImageBitmapCount() {
    return context.loadedImageBitmapCount;
  }

  public final int loadedImageBitmapsByteCount() {
    return context.loadedImageBitmapsByteCount;
  }

  public final int peakLoadedImageBitmapCount() {
    return context.peakLoadedImageBitmapCount;
  }

  public final int peakLoadedImageBitmapsByteCount() {
    return context.peakLoadedImageBitmapsByteCount;
  }

  public final int loadedGLImageCount() {
    return loadedGLImageCount;
  }

  public final int loadedGLImagesByteCount() {
    return loadedGLImagesByteCount;
  }

  public final int peakLoadedGLImageCount() {
    return peakLoadedGLImageCount;
  }

  public final int peakLoadedGLImagesByteCount() {
    return peakLoadedGLImagesByteCount;
  }

  /**
   * Override point to respond to Leonardo view size changes.
   */
  protected void onResize() {
    // Empty
  }

  /**
   * Set the root {@link Element}'s background color.
   */
  public final void setBackgroundColor(int backgroundColor) {
    rootElement.setBackgroundColor(backgroundColor);
  }

  /**
   * Return the root {@link Element}'s background color.
   */
  public final int backgroundColor() {
    return rootElement.backgroundColor;
  }

  /**
   * Set the root of the {@link Element} hierarchy. The given element must not already have a
   * parent.
   */
  public final void setContentElement(Element contentElement) {
    // Replaces any existing content; setChild throws if the element already has a parent.
    rootElement.setChild(contentElement);
  }

  /**
   * Return the current root of the {@link Element} hierarchy.
   */
  public final Element contentElement() {
    return rootElement.child();
  }

  /**
   * Enable or disable skipping of offscreen elements.
   */
  public final void setSkipsOffscreenElements(boolean skips) {
    rootElement.setSkipsOffscreenElements(skips);
  }

  /**
   * Returns whether offscreen elements are skipped.
   */
  public final boolean skipsOffscreenElements() {
    return rootElement.skipsOffscreenElements();
  }

  public final void setDrawLogEnabled(boolean enabled) {
    rootElement.setDrawLogEnabled(enabled);
  }

  public final boolean isDrawLogEnabled() {
    return rootElement.isDrawLogEnabled();
  }

  /**
   * Does nothing.
   */
  @Deprecated
  public final void onAndroidContextResume() {
  }

  /**
   * Does nothing.
   */
  @Deprecated
  public final void onAndroidContextPause() {
  }

  final GLLeonardo glLeonardo() {
    ensureGLLeonardoCreated();
    return glLeonardo;
  }

  final void updateFromGLLeonardo() {
    GLLeonardo glLeonardo = glLeonardo();
    loadedGLImageCount = glLeonardo.loadedImageCount();
    loadedGLImagesByteCount = glLeonardo.loadedImagesByteCount();
    peakLoadedGLImageCount = glLeonardo.peakLoadedImageCount();
    peakLoadedGLImagesByteCount = glLeonardo.peakLoadedImagesByteCount();
  }

  /**
   * Created lazily, so GL-side objects exist only after the first call; this is also where the
   * root GL element and the context's GL context are wired up.
   */
  private final void ensureGLLeonardoCreated() {
    if (glLeonardo == null) {
      glLeonardo = new GLLeonardo();
      glLeonardo.contentElement = rootElement.glElement();
      context.glContext = glLeonardo.context;
    }
  }

  /* package */ static void debug(String message) {
    Log.d(LOG_TAG, message);
  }

}
