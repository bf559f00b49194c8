package com.google.tv.libraries.leonardo;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.View;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * Owns a {@link GLSurfaceView} with its GL context and schedules synchronization passes on the
 * thread the kernel was created on.
 *
 * <p>A synchronization pass runs in three steps: {@link #preSync}, {@link #sync} (while holding
 * {@link #syncLock}) and {@link #postSync}. The GL callbacks run on the GL thread while holding
 * the same lock.
 */
public abstract class LeonardoKernel {

  private boolean needsSync;
  private boolean needsSyncBack;

  private boolean glIsCreated;
  public final Object syncLock = new Object();

  /**
   * The kernel belongs to the thread that constructs it; checkThread compares against this.
   */
  private final Thread thread = Thread.currentThread();

  private final GLSurfaceView glSurfaceView;

  private final Handler handler = new Handler();

  /**
   * needsSync is cleared before the pass so any sync request made during the pass posts a fresh
   * run.
   */
  private final Runnable syncRunnable = new Runnable() {
    @Override public void run() {
      needsSync = false;
      preSync();
      synchronized (syncLock) {
        // Cleared under the lock, so a sync-back requested from the GL thread after this point
        // schedules another pass.
        needsSyncBack = false;
        sync();
      }
      postSync();
    }        
  };  
  
  private final Runnable setNeedsSyncRunnable = new Runnable() {
    @Override public void run() {
      setNeedsSync();
    }
  };

  /**
   * Creates the GL surface view, its GL context and its renderer.
   * 
   * @param context an Android context.
   */
  public LeonardoKernel(Context context) {

    glSurfaceView = new GLSurfaceView(context) {
          
      // Only the width is made even, e.g. 1281 becomes 1280; the height is passed through
      // unchanged.
      @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // Round the width down to an even number of pixels.
        widthSpec = MeasureSpec.makeMeasureSpec(
            MeasureSpec.getSize(widthSpec) / 2 * 2, MeasureSpec.getMode(widthSpec));
        super.onMeasure(widthSpec, heightSpec);
      }
        
      // The destroy task is queued before the superclass detaches, while the GL thread can still
      // run it.
      @Override protected void onDetachedFromWindow() {
        // Destroy the GL resources on the GL thread before the view is detached.
        queueEvent(glDestroyRunnable);
        super.onDetachedFromWindow();
      }
    };
    
    final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    glSurfaceView.setPreserveEGLContextOnPause(
        true);

    glSurfaceView.setEGLContextFactory(
        new GLSurfaceView.EGLContextFactory() {
          @Override
          public EGLContext createContext(
              EGL10 egl, EGLDisplay display, EGLConfig config) {
            // Requests an OpenGL ES 1 context.
            int[] attribList = {EGL_CONTEXT_CLIENT_VERSION, 1, EGL10.EGL_NONE};
            return egl.eglCreateContext(display, config,
                EGL10.EGL_NO_CONTEXT,
                attribList);
          }

          @Override
          public void destroyContext(EGL10 egl, EGLDisplay display,
              EGLContext context) {
            egl.eglDestroyContext(display, context);
          }
        });


    // Eight bits for each of red, green, blue and alpha, with no depth or stencil buffer.
    glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
    
    glSurfaceView.setRenderer(new GLSurfaceView.Renderer() {
      @Override
      public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        synchronized (syncLock) {
          // A surface can be recreated without a destroy call, so the old GL state is torn down
          // first to keep create and destroy paired.
          if (glIsCreated) {
            glIsCreated = false;
            glDestroy();
          }
          glIsCreated = true;
          glCreate();
        }
      }

      @Override
      public final void onSurfaceChanged(GL10 gl, int width, int height) {        
        synchronized (syncLock) {
          glResize(width, height);
        }
      }

      @Override
      public final void onDrawFrame(GL10 gl) {
        synchronized (syncLock) {
          glDrawFrame();
        }
      }
    });

    // Frames are drawn only on requestDrawFrame, not continuously.
    glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    glSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);

    glSurfaceView.onResume();
  }
  
  /**
   * Gets the view of this kernel.
   * 
   * @return the GL surface view to add to the view hierarchy.
   */
  public final View view() {
    return glSurfaceView;
  }

  private final Runnable glDestroyRunnable = new Runnable() {
    @Override public void run() {
      synchronized (syncLock) {
        if (glIsCreated) {
          glIsCreated = false;
          glDestroy();
        }
      }
    }
  };

  /** Posts a synchronization pass to the handler unless one is already pending. */
  public final void setNeedsSync() {
    checkThread();
    if (!needsSync) {
      // Handler.post returns false if the looper is quitting; then needsSync stays false and a
      // later call retries.
      needsSync = handler.post(syncRunnable);
    }
  }

  /** Posts a call to {@link #setNeedsSync} to the handler unless one is already pending. */
  public final void setNeedsSyncBack() {
    // Unlike setNeedsSync this does no thread check; it only posts a task, and the real request is
    // made on the kernel thread.
    if (!needsSyncBack) {
      needsSyncBack = handler.post(setNeedsSyncRunnable);
    }
  }
  
  /** Schedules the next drawing frame. It simply invokes {@link GLSurfaceView#requestRender()}. */
  public final void requestDrawFrame() {
    glSurfaceView.requestRender();
  }

  /** Throws if called from a thread other than the one this kernel was created on. */
  public final void checkThread() {
    if (Thread.currentThread() != thread) {
      throw new RuntimeException(
          "Leonardo can only be used from the thread it was created on." +
          " Use Task or DelayedTask to execute any task on the Leonardo thread.");
    }
  }

  /** First step of a synchronization pass, run before {@link #sync}. */
  protected abstract void preSync();
  
  /** Second step of a synchronization pass, run while holding {@link #syncLock}. */
  protected abstract void sync();
  
  /** Last step of a synchronization pass, run after {@link #sync}. */
  protected abstract void postSync();
  
  /** Called when OpenGLES-surface is created. */
  protected abstract void glCreate();
  /** Called when OpenGLES-surface is changed. */
  protected abstract void glResize(int width, int height);
  /** Called for the drawing pass in every frame. */
  protected abstract void glDrawFrame();
  /** Called when OpenGLES-surface is destroyed. */
  protected abstract void glDestroy();
}
