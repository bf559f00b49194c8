package com.google.tv.libraries.leonardo.impl.gl;

import android.graphics.RectF;
import android.opengl.GLES10;
import android.util.Log;

import com.google.tv.libraries.leonardo.impl.collect.BooleanStack;
import com.google.tv.libraries.leonardo.impl.collect.ObjectStack;
import com.google.tv.libraries.leonardo.impl.collect.ReferenceStack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The drawing state of the GL side, shared by its objects, and the GLES 1.x calls that draw it.
 *
 * <p>Elements draw by changing the current state (frame, image, image frame, color, clip), calling
 * {@link #drawCurrent()} or their children, and restoring what they changed from the state's
 * stack. Coordinates are view pixels with the origin at the top left and y growing downwards.
 */
public final class GLLeonardoContext {

  private static final String LOG_TAG = GLLeonardoContext.class.getSimpleName();

  /** The deepest nesting of elements that change one kind of state. */
  private static final int STACK_CAPACITY = 256;

  /** The seconds since the previous frame. */
  float drawTimeDelta;
  boolean skipsOffscreenElements;
  /** While set, each quad drawn is logged with its frame, image frame and image identity. */
  public boolean isDrawLogEnabled;

  /** Set while drawing when another frame is needed, e.g. while a transition runs. */
  boolean needsDraw;
  /** Set while drawing when the loaded image counts changed. */
  boolean didUpdate;

  int loadedImageCount;
  int loadedImagesByteCount;
  int peakLoadedImageCount;
  int peakLoadedImagesByteCount;

  /** Counts the GL contexts destroyed; a texture made before the last one is gone. */
  int generation;

  // Current drawing state, each with a stack to save and restore it.

  final RectF frame = new RectF();
  final ObjectStack<RectF> frameStack = newRectFStack(frame);

  GLImage image;
  final ReferenceStack<GLImage> imageStack = new ReferenceStack<GLImage>(STACK_CAPACITY) {
    @Override protected GLImage topItem() {
      return image;
    }

    @Override protected void setTopItem(GLImage item) {
      image = item;
    }
  };

  /** The region of the image drawn over the frame, in bitmap pixels, when enabled. */
  final RectF imageFrame = new RectF();
  final ObjectStack<RectF> imageFrameStack = newRectFStack(imageFrame);
  boolean imageFrameEnabled;
  final BooleanStack imageFrameEnabledStack = new BooleanStack(STACK_CAPACITY) {
    @Override protected boolean top() {
      return imageFrameEnabled;
    }

    @Override protected void setTop(boolean value) {
      imageFrameEnabled = value;
    }
  };

  /** Multiplies the image, or is drawn itself where there is no image. */
  final GLColor color = new GLColor(1, 1, 1, 1);
  final ObjectStack<GLColor> colorStack = new ObjectStack<GLColor>(STACK_CAPACITY, color) {
    @Override protected GLColor newItem() {
      return new GLColor(1, 1, 1, 1);
    }

    @Override protected void copyItem(GLColor from, GLColor to) {
      to.set(from);
    }
  };

  /** The region drawing is clipped to. */
  final RectF clip = new RectF();
  final ObjectStack<RectF> clipStack = newRectFStack(clip);

  private int width;
  private int height;

  private final ArrayList<GLTransition> runningTransitions = new ArrayList<GLTransition>();

  private int[] texturesToDelete = new int[16];
  private int texturesToDeleteCount;
  private int texturesToDeleteByteCount;

  private final RectF imageDrawRect = new RectF();
  private final FloatBuffer vertices = newFloatBuffer();
  private final FloatBuffer texCoords = newFloatBuffer();

  /**
   * Sets up the GL state. Called on the GL thread when the GL context is created.
   */
  final void onCreate() {
    GLES10.glDisable(GLES10.GL_DEPTH_TEST);
    GLES10.glDisable(GLES10.GL_DITHER);
    GLES10.glEnable(GLES10.GL_SCISSOR_TEST);
    // Bitmaps are uploaded with premultiplied alpha, and colors are premultiplied when drawn.
    GLES10.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);
    GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
    GLES10.glTexEnvx(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES10.GL_MODULATE);
  }

  /**
   * Sets the viewport and a projection in view pixels, y down.
   */
  final void onResize(int width, int height) {
    this.width = width;
    this.height = height;
    GLES10.glViewport(0, 0, width, height);
    GLES10.glMatrixMode(GLES10.GL_PROJECTION);
    GLES10.glLoadIdentity();
    GLES10.glOrthof(0, width, height, 0, -1, 1);
    GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
    GLES10.glLoadIdentity();
  }

  /**
   * Deletes the textures; they are uploaded again when drawn in a new GL context.
   */
  final void onDestroy() {
    deletePendingTextures();
    generation++;
    loadedImageCount = 0;
    loadedImagesByteCount = 0;
    didUpdate = true;
  }

  /**
   * Advances the running transitions and resets the frame and clip to the whole view.
   */
  final void willDrawFrame() {
    for (int i = 0; i < runningTransitions.size(); ) {
      if (runningTransitions.get(i).step(drawTimeDelta)) {
        i++;
      } else {
        runningTransitions.remove(i);
      }
    }
    if (!runningTransitions.isEmpty()) {
      needsDraw = true;
    }
    frame.set(0, 0, width, height);
    clip.set(frame);
    applyClip();
  }

  /**
   * Deletes the textures of the images unloaded since the last frame.
   */
  final void didDrawFrame() {
    deletePendingTextures();
  }

  /**
   * Draws one quad over the frame: the image's image frame (or its draw rect) times the color, or
   * the color alone if there is no image. An image that has no bitmap yet is not drawn.
   */
  public final void drawCurrent() {
    if (skipsOffscreenElements && !RectF.intersects(frame, clip)) {
      return;
    }
    GLImage image = this.image;
    if (image != null && !image.bindTexture()) {
      return;
    }

    float alpha = color.alpha;
    GLES10.glColor4f(color.red * alpha, color.green * alpha, color.blue * alpha, alpha);
    putQuad(vertices, frame.left, frame.top, frame.right, frame.bottom);
    GLES10.glVertexPointer(2, GLES10.GL_FLOAT, 0, vertices);
    RectF source = imageFrame;
    if (image == null) {
      GLES10.glEnable(GLES10.GL_BLEND);
      GLES10.glDisable(GLES10.GL_TEXTURE_2D);
      GLES10.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
    } else {
      if (image.isOpaque && alpha == 1) {
        GLES10.glDisable(GLES10.GL_BLEND);
      } else {
        GLES10.glEnable(GLES10.GL_BLEND);
      }
      if (!imageFrameEnabled) {
        source = imageDrawRect;
        source.set(image.drawRect);
      }
      putQuad(texCoords, source.left / image.textureWidth, source.top / image.textureHeight,
          source.right / image.textureWidth, source.bottom / image.textureHeight);
      GLES10.glEnable(GLES10.GL_TEXTURE_2D);
      GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
      GLES10.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, texCoords);
    }
    GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, 4);

    if (isDrawLogEnabled) {
      Log.d(LOG_TAG, "frame " + frame.toShortString() + (image == null ? ""
          : " image " + source.toShortString() + " #" + System.identityHashCode(image)));
    }
  }

  /**
   * Returns the value of a GL integer state, e.g. GL_MAX_TEXTURE_SIZE.
   */
  public final int glGetInteger(int name) {
    int[] value = new int[1];
    GLES10.glGetIntegerv(name, value, 0);
    return value[0];
  }

  /** Narrows the clip to the given region of the view. */
  final void intersectClip(float left, float top, float right, float bottom) {
    if (!clip.intersect(left, top, right, bottom)) {
      clip.setEmpty();
    }
    applyClip();
  }

  /** Hands the clip to GL, whose scissor box counts y upwards. */
  final void applyClip() {
    GLES10.glScissor((int) clip.left, height - (int) clip.bottom, (int) clip.width(),
        (int) clip.height());
  }

  final void startTransition(GLTransition transition) {
    runningTransitions.add(transition);
  }

  final void stopTransition(GLTransition transition) {
    runningTransitions.remove(transition);
  }

  final void didLoadTexture(int byteCount) {
    loadedImageCount++;
    loadedImagesByteCount += byteCount;
    peakLoadedImageCount = Math.max(peakLoadedImageCount, loadedImageCount);
    peakLoadedImagesByteCount = Math.max(peakLoadedImagesByteCount, loadedImagesByteCount);
    didUpdate = true;
  }

  /**
   * Queues a texture for deletion on the GL thread after the next frame.
   */
  final void deleteTexture(int textureId, int byteCount) {
    if (texturesToDeleteCount == texturesToDelete.length) {
      texturesToDelete = Arrays.copyOf(texturesToDelete, texturesToDeleteCount * 2);
    }
    texturesToDelete[texturesToDeleteCount++] = textureId;
    texturesToDeleteByteCount += byteCount;
  }

  private void deletePendingTextures() {
    if (texturesToDeleteCount != 0) {
      GLES10.glDeleteTextures(texturesToDeleteCount, texturesToDelete, 0);
      loadedImageCount -= texturesToDeleteCount;
      loadedImagesByteCount -= texturesToDeleteByteCount;
      texturesToDeleteCount = 0;
      texturesToDeleteByteCount = 0;
      didUpdate = true;
    }
  }

  /** Puts the corners of a rect in triangle strip order. */
  private static void putQuad(FloatBuffer buffer, float left, float top, float right,
      float bottom) {
    buffer.put(0, left).put(1, top).put(2, left).put(3, bottom)
        .put(4, right).put(5, top).put(6, right).put(7, bottom);
  }

  private static FloatBuffer newFloatBuffer() {
    return ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
  }

  private static ObjectStack<RectF> newRectFStack(RectF top) {
    return new ObjectStack<RectF>(STACK_CAPACITY, top) {
      @Override protected RectF newItem() {
        return new RectF();
      }

      @Override protected void copyItem(RectF from, RectF to) {
        to.set(from);
      }
    };
  }
}
