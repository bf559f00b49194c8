package com.google.tv.libraries.leonardo.impl.gl.util;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The nine-patch information of a bitmap, read from its nine-patch chunk: the stretched interior,
 * the colors of the cells and the padding of the content.
 */
public final class NinePatchData {

  /** The stretched region, in bitmap pixels; the corners lie outside it. */
  public final Rect interiorRect;

  /**
   * One entry per cell, row by row: 0 for a transparent cell, which is not drawn, else a color or
   * 1 for a cell that is not a single color.
   */
  public final int[] colors;

  /** The padding of the content on each side, in pixels. */
  public final Rect paddingRect;

  private NinePatchData(Rect interiorRect, int[] colors, Rect paddingRect) {
    this.interiorRect = interiorRect;
    this.colors = colors;
    this.paddingRect = paddingRect;
  }

  /**
   * Returns the nine-patch data of {@code bitmap}, or null if it has no nine-patch chunk.
   */
  public static NinePatchData createFor(Bitmap bitmap) {
    byte[] chunk = bitmap.getNinePatchChunk();
    if (chunk == null) {
      return null;
    }
    // The chunk is the platform's Res_png_9patch in the device's byte order: byte 0 is a flag,
    // bytes 1 to 3 count the x divs, y divs and colors, then follow the offsets of the x and y
    // divs, the padding (left, right, top, bottom) and the offset of the colors.
    ByteBuffer buffer = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder());
    int numXDivs = buffer.get(1) & 0xff;
    int numYDivs = buffer.get(2) & 0xff;
    int numColors = buffer.get(3) & 0xff;
    int xDivsOffset = buffer.getInt(4);
    int yDivsOffset = buffer.getInt(8);
    Rect paddingRect = new Rect(buffer.getInt(12), buffer.getInt(20), buffer.getInt(16),
        buffer.getInt(24));
    int colorsOffset = buffer.getInt(28);

    // The divs are the start and end of each stretched run; the interior spans from the first
    // start to the last end.
    Rect interiorRect = new Rect(buffer.getInt(xDivsOffset), buffer.getInt(yDivsOffset),
        buffer.getInt(xDivsOffset + (numXDivs - 1) * 4),
        buffer.getInt(yDivsOffset + (numYDivs - 1) * 4));

    int[] colors = new int[numColors];
    for (int i = 0; i < numColors; i++) {
      colors[i] = buffer.getInt(colorsOffset + i * 4);
    }
    return new NinePatchData(interiorRect, colors, paddingRect);
  }
}
