package com.google.tv.mediabrowser.home;

import android.graphics.Bitmap;

import com.google.tv.libraries.leonardo.impl.gl.util.Pot;

/**
 * Miscellaneous helper functions for bitmaps in Home.
 */
public class HomeBitmaps {

  //  If the texture is larger than the limit below, it will be downscaled
  //  until it does fit.
  private static final int MAX_POT_PIXELS = 1024 * 2048;
  
  /**
   * Returns a bitmap that is ready to be loaded into an Image View.
   */
  public static Bitmap prepare(Bitmap bitmap) {
    
    // Each pass halves the larger power-of-two dimensions and rescales, until the power-of-two
    // area fits MAX_POT_PIXELS.
    while (true) {
      // Get some info about the source bitmap
      int w = bitmap.getWidth();
      int h = bitmap.getHeight();
      // The aspect ratio is kept so that each downscale preserves the proportions.
      final float aspectRatio = (float)w / (float)h;

      // Determine pot surface size
      final int potW = Pot.nearestPot(w);
      final int potH = Pot.nearestPot(h);

      // The limit is checked against the power-of-two sizes, not the actual pixel count.
      if (potW * potH <= MAX_POT_PIXELS) {
        return bitmap;
      }

      final int potW2 = Math.max(1, potW >>> 1);
      final int potH2 = Math.max(1, potH >>> 1);
      final float potAspectRatio = (float)potW2 / (float)potH2;

      // Whichever side fills its halved power of two first sets the scale. Example: 3000x1000
      // gives 4096x1024, halved to 2048x512; 2048/512 = 4 is above 3.0, so h=512 and w=1536.
      if (potAspectRatio > aspectRatio) {
        h = potH2;
        w = (int)(h * aspectRatio);
      } else {
        w = potW2;
        h = (int)(w / aspectRatio);
      }

      final Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
      // The input bitmap is recycled, so callers must not use it after a downscale. It is returned
      // unchanged only when it already fits.
      bitmap.recycle();
      bitmap = newBitmap;
    }    
  }
}
