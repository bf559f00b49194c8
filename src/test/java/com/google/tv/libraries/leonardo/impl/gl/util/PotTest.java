package com.google.tv.libraries.leonardo.impl.gl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PotTest {

  @Test
  public void nearestPotIsTheSmallestPowerOfTwoNotBelow() {
    assertEquals(4096, Pot.nearestPot(3000));
    assertEquals(64, Pot.nearestPot(64));
    assertEquals(128, Pot.nearestPot(65));
    assertEquals(1, Pot.nearestPot(1));
    assertTrue(Pot.isPot(64));
    assertFalse(Pot.isPot(96));
  }
}
