/*
 * Copies bitmaps to the sizes given by Pot.nearestPot, filling the added right and bottom strips
 * by stretching the last source column, the last row and the corner pixel. It also reports whether
 * both sides of a bitmap already pass Pot.isPot.
 */
package com.google.tv.libraries.leonardo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.google.tv.libraries.leonardo.impl.gl.util.Pot;

public class LeonardoBitmaps {

  /**
   * Each thread reuses its own Canvas, so concurrent potCopy calls never draw through the same
   * one.
   */
  private static final ThreadLocal<Canvas> canvasThreadLocal = new ThreadLocal<Canvas>() {
    @Override
    protected Canvas initialValue() {
      return new Canvas();
    }
  };

  /**
   * A 1x1 bitmap that the shared canvas is pointed at after use, so it stops referring to the
   * returned copy.
   */
  private static final Bitmap nullBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

  /**
   * SRC mode writes source pixels, alpha included, instead of blending them over the new bitmap.
   */
  private static final Paint srcPaint = new Paint() {{
    setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
  }};

  // TODO: if the bitmap is already POT, just fake the tex coordinates
  public static Bitmap potCopy(Bitmap bitmap) {
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    int nextW = Pot.nearestPot(bitmap.getWidth());
    int nextH = Pot.nearestPot(bitmap.getHeight());
    Bitmap potBitmap;
    if (nextW == w && nextH == h) {
      // When the sizes already match, nothing is drawn and Bitmap.createBitmap(bitmap) is
      // returned.
      potBitmap = Bitmap.createBitmap(bitmap);
    } else {
      potBitmap = Bitmap.createBitmap(nextW, nextH, bitmap.getConfig());
      Canvas canvas = canvasThreadLocal.get();
      canvas.setBitmap(potBitmap);
      canvas.drawBitmap(bitmap, 0, 0, srcPaint);
      if (nextW != w) {
        // If a width of 100 becomes 128, source column 99 is stretched over destination columns
        // 100 to 127.
        canvas.drawBitmap(bitmap,
            new Rect(bitmap.getWidth() - 1, 0, bitmap.getWidth(), bitmap.getHeight()),
            new Rect(bitmap.getWidth(), 0, potBitmap.getWidth(), bitmap.getHeight()),
            srcPaint);
      }
      if (nextH != h) {
        canvas.drawBitmap(bitmap,
            new Rect(0, bitmap.getHeight() - 1, bitmap.getWidth(), bitmap.getHeight()),
            new Rect(0, bitmap.getHeight(), bitmap.getWidth(), potBitmap.getHeight()),
            srcPaint);
      }
      if (nextW != w && nextH != h) {
        // The bottom-right pixel fills the corner block, which is needed only when both sides
        // grow.
        canvas.drawBitmap(bitmap,
            new Rect(bitmap.getWidth() - 1, bitmap.getHeight() - 1, bitmap.getWidth(), bitmap.getHeight()),
            new Rect(bitmap.getWidth(), bitmap.getHeight(), potBitmap.getWidth(), potBitmap.getHeight()),
            srcPaint);
      }
      canvas.setBitmap(nullBitmap);
    }
    return potBitmap;
  }

  public static boolean isPot(Bitmap bitmap) {
    return
        Pot.isPot(bitmap.getWidth()) &&
        Pot.isPot(bitmap.getHeight());
  }

}
