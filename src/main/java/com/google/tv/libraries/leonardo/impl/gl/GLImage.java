package com.google.tv.libraries.leonardo.impl.gl;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLUtils;

import com.google.tv.libraries.leonardo.impl.gl.util.NinePatchData;
import com.google.tv.libraries.leonardo.impl.gl.util.Pot;

/**
 * The GL side of an image. While active it asks for its bitmap through
 * {@link #startLoadingBitmap()} and keeps the bitmap handed to {@link #bitmapLoaded(Bitmap)}; the
 * bitmap is uploaded into a texture the first time the image is drawn. When it is no longer active,
 * the bitmap goes back through {@link #unloadBitmap(Bitmap)} and the texture is deleted at the end
 * of the next frame.
 *
 * <p>Subclasses implement the hooks, which tell the UI side about each change.
 */
public abstract class GLImage extends GLObject {

  /** The state of the bitmap on the GL side. */
  public enum BitmapState {
    /** No bitmap is held or asked for. */
    NOT_LOADED,
    /** The bitmap was asked for with {@link #startLoadingBitmap()}. */
    LOADING,
    /** The bitmap is held. */
    LOADED
  }

  /** How the texture is sampled when drawn at another size. */
  public enum Filter {
    NEAREST(GLES10.GL_NEAREST, GLES10.GL_NEAREST),
    BILINEAR(GLES10.GL_LINEAR, GLES10.GL_LINEAR),
    TRILINEAR(GLES10.GL_LINEAR_MIPMAP_LINEAR, GLES10.GL_LINEAR);

    final int minFilter;
    final int magFilter;

    private Filter(int minFilter, int magFilter) {
      this.minFilter = minFilter;
      this.magFilter = magFilter;
    }
  }

  /** The region of the bitmap that is drawn, in bitmap pixels. */
  public final Rect drawRect = new Rect();
  public NinePatchData ninePatchData;
  public boolean isOpaque;
  public Filter filter = Filter.BILINEAR;
  public boolean potRepeatX;
  public boolean potRepeatY;

  private BitmapState bitmapState = BitmapState.NOT_LOADED;
  private Bitmap bitmap;

  private int textureId;
  /** The context generation the texture was made in; textures of an earlier one are gone. */
  private int textureGeneration = -1;
  private int textureByteCount;
  int textureWidth;
  int textureHeight;

  public GLImage(GLLeonardoContext context) {
    super(context);
  }

  /** Called when a bitmap has been handed over. */
  protected abstract void onLoad();

  /** Called when the bitmap has been given up. */
  protected abstract void onUnload();

  /** Asks for the bitmap, which comes back through {@link #bitmapLoaded(Bitmap)}. */
  protected abstract void startLoadingBitmap();

  /** Withdraws the request made with {@link #startLoadingBitmap()}. */
  protected abstract void cancelLoadingBitmap();

  /** Hands back a bitmap given to {@link #bitmapLoaded(Bitmap)}; its owner frees it. */
  protected abstract void unloadBitmap(Bitmap loadedBitmap);

  public final BitmapState bitmapState() {
    return bitmapState;
  }

  /**
   * Returns whether the bitmap or its texture is held.
   */
  public final boolean isLoaded() {
    return bitmap != null || hasTexture();
  }

  /**
   * An active image asks for its bitmap at once, without waiting to be drawn. An inactive one
   * withdraws its request or hands its bitmap back.
   */
  public final void setActive(boolean active) {
    if (active) {
      if (bitmapState == BitmapState.NOT_LOADED) {
        bitmapState = BitmapState.LOADING;
        startLoadingBitmap();
      }
    } else if (bitmapState == BitmapState.LOADING) {
      bitmapState = BitmapState.NOT_LOADED;
      cancelLoadingBitmap();
    } else if (bitmapState == BitmapState.LOADED) {
      Bitmap unloadedBitmap = bitmap;
      bitmap = null;
      bitmapState = BitmapState.NOT_LOADED;
      if (hasTexture()) {
        textureGeneration = -1;
        context.deleteTexture(textureId, textureByteCount);
      }
      onUnload();
      unloadBitmap(unloadedBitmap);
    }
  }

  /**
   * Keeps {@code bitmap}, which was asked for with {@link #startLoadingBitmap()}.
   */
  protected final void bitmapLoaded(Bitmap bitmap) {
    this.bitmap = bitmap;
    bitmapState = BitmapState.LOADED;
    onLoad();
  }

  final boolean hasTexture() {
    return textureGeneration == context.generation;
  }

  /**
   * Binds the texture, uploading the bitmap first if needed.
   *
   * @return false if there is nothing to draw yet
   */
  final boolean bindTexture() {
    if (!hasTexture()) {
      if (bitmap == null) {
        return false;
      }
      uploadTexture();
    }
    GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textureId);
    return true;
  }

  private void uploadTexture() {
    int[] ids = new int[1];
    GLES10.glGenTextures(1, ids, 0);
    textureId = ids[0];
    GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textureId);
    GLES10.glTexParameterx(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, filter.minFilter);
    GLES10.glTexParameterx(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, filter.magFilter);
    GLES10.glTexParameterx(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S,
        potRepeatX ? GLES10.GL_REPEAT : GLES10.GL_CLAMP_TO_EDGE);
    GLES10.glTexParameterx(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T,
        potRepeatY ? GLES10.GL_REPEAT : GLES10.GL_CLAMP_TO_EDGE);
    if (filter == Filter.TRILINEAR) {
      GLES10.glTexParameterx(GLES10.GL_TEXTURE_2D, GLES11.GL_GENERATE_MIPMAP, GLES10.GL_TRUE);
    }

    // GLES 1.x textures have power of two sizes: a bitmap of another size fills the top left of
    // one, and the texture coordinates are scaled to match.
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    textureWidth = Pot.nearestPot(width);
    textureHeight = Pot.nearestPot(height);
    if (textureWidth == width && textureHeight == height) {
      GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bitmap, 0);
    } else {
      int format = GLUtils.getInternalFormat(bitmap);
      GLES10.glTexImage2D(GLES10.GL_TEXTURE_2D, 0, format, textureWidth, textureHeight, 0, format,
          GLUtils.getType(bitmap), null);
      GLUtils.texSubImage2D(GLES10.GL_TEXTURE_2D, 0, 0, 0, bitmap);
    }
    textureByteCount = textureWidth * textureHeight * (bitmap.getRowBytes() / width);
    textureGeneration = context.generation;
    context.didLoadTexture(textureByteCount);
  }
}
