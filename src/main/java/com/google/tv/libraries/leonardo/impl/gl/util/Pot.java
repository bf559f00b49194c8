package com.google.tv.libraries.leonardo.impl.gl.util;

/**
 * Power of two (POT) helpers. GLES 1.x textures have power of two sizes.
 */
public final class Pot {

  private Pot() {
  }

  /**
   * Returns the smallest power of two that is not below {@code n}, e.g. 4096 for 3000 and 64 for
   * 64.
   */
  public static int nearestPot(int n) {
    int pot = 1;
    while (pot < n) {
      pot <<= 1;
    }
    return pot;
  }

  /**
   * Returns whether {@code n} is a power of two.
   */
  public static boolean isPot(int n) {
    return n > 0 && (n & (n - 1)) == 0;
  }
}
