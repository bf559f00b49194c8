/*
 * Draws an element's image into the current context frame, either as a single rectangle or as a
 * nine-patch. draw() pushes the context's image, chooses a path based on whether the image has
 * nine-patch data, and pops the image afterwards. Both paths set context.imageFrame to a source
 * pixel region and call context.drawCurrent(). Each path saves the shared frame and image-frame
 * stacks before changing them and restores them in reverse order, so enclosing elements see their
 * own state unchanged.
 */
package com.google.tv.libraries.leonardo.impl.gl;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * An element that draws an image.
 */
public final class GLImageElement extends GLElement {

  /**
   * How nine-patch image insets are calculated.
   */
  public enum NinePatchEdges {
    /**
     * With OUTSET, the frame grows by the nine-patch padding rect on every side before tiles are
     * placed; INSET uses the frame as it is.
     */
    INSET, OUTSET
  }

  /**
   * Only the nine-patch path reads this.
   */
  public NinePatchEdges ninePatchEdges = NinePatchEdges.INSET;
  public GLImage image;

  public GLImageElement(GLLeonardoContext context) {
    super(context);
  }

  @Override
  final void draw() {
    // do not draw if image is not assigned.
    if (image == null) {
      return;
    }

    // Pushing before the assignment lets the matching pop restore the enclosing element's image.
    context.imageStack.push();
    context.image = image;

    if (image.ninePatchData == null) {
      drawNonNinePatch();
    } else {
      drawNinePatch();
    }

    context.imageStack.pop();
  }

  private void drawNonNinePatch() {
    RectF frame = context.frame;
    // This is read before the push. If an enclosing state already enabled an image frame, drawRect
    // only offsets that frame; otherwise drawRect becomes the source region.
    boolean wasImageFrameEnabled = context.imageFrameEnabled;

    // push image frame state
    context.imageFrameEnabledStack.push();
    context.imageFrameStack.push();

    if (wasImageFrameEnabled) {
      // use the rect as an offset
      context.imageFrame.offset(image.drawRect.left, image.drawRect.top);
    } else {
      // set the actual rect
      context.imageFrameEnabled = true;
      context.imageFrame.set(image.drawRect);
    }

    // The right edge becomes the frame width, so with a left of 0 and a 200-wide frame the source
    // region is 200 pixels across.
    if (image.potRepeatX) {
      context.imageFrame.right = frame.width();
    }

    if (image.potRepeatY) {
      context.imageFrame.bottom = frame.height();
    }

    // draw
    context.drawCurrent();

    // pop image frame state
    context.imageFrameStack.pop();
    context.imageFrameEnabledStack.pop();
  }

  /**
   * Splits the image into up to nine tiles. Corners keep their pixel size, and the edges and the
   * centre stretch to fill the frame.
   */
  private void drawNinePatch() {
    // push frame state
    context.frameStack.push();

    // save image frame state
    context.imageFrameEnabledStack.push();
    // The frame is saved too, because each tile overwrites context.frame.
    context.imageFrameStack.push();

    // must be true for following logic
    context.imageFrameEnabled = true;

    Rect interiorRect = image.ninePatchData.interiorRect;
    int[] colors = image.ninePatchData.colors;
    // Advances once for each tile whose edge flags hold, in row order, so colors entries line up
    // with the tiles that exist. A zero entry skips its tile, and once colors is used up every
    // later tile is skipped.
    int colorIndex = 0;

    // actual image rect, excluding offset
    int ils = 0;
    int ilt = 0;
    int ilr = image.drawRect.width();
    int ilb = image.drawRect.height();

    // interior image rect in pixel coords
    int iils = interiorRect.left;
    int iilt = interiorRect.top;
    int iilr = interiorRect.right;
    int iilb = interiorRect.bottom;


    RectF f = context.frame;
    float bfs = f.left;
    float bft = f.top;
    float bfr = f.right;
    float bfb = f.bottom;

    Rect padding = image.ninePatchData.paddingRect;

    // For example, a padding left of 4 moves a frame left of 0 to -4.
    if (ninePatchEdges == NinePatchEdges.OUTSET) {
      bfs -= padding.left;
      bft -= padding.top;

      bfr += padding.right;
      bfb += padding.bottom;
    }



    // interior frame coordinates
    float iis = bfs + interiorRect.left;
    float iit = bft + interiorRect.top;
    // The right border keeps its pixel width: for an image 30 wide with interior 10..20 in a frame
    // 0..100, iis is 10 and iir is 100-30+20 = 90.
    float iir = (bfr - ilr) + interiorRect.right;
    float iib = (bfb - ilb) + interiorRect.bottom;


    // flags for whether we have left/right/top/bottom tiles to draw
    boolean hasLeft = interiorRect.left != 0;
    // A flag is false when the interior reaches that image edge. Its row or column is then skipped
    // and uses no colors entry.
    boolean hasRight = interiorRect.right != ilr;
    boolean hasTop = interiorRect.top != 0;
    boolean hasBottom = interiorRect.bottom != ilb;

    // draw top three
    if (hasTop) {
      if (hasLeft && colorIndex < colors.length && colors[colorIndex++] != 0) {
        context.frame.set(bfs, bft, iis, iit);
        context.imageFrame.set(ils, ilt, iils, iilt);
        context.drawCurrent();
      }

      if (colorIndex < colors.length && colors[colorIndex++] != 0) {
        context.frame.set(iis, bft, iir, iit);
        context.imageFrame.set(iils, ilt, iilr, iilt);
        context.drawCurrent();
      }

      if (hasRight && colorIndex < colors.length && colors[colorIndex++] != 0) {
        context.frame.set(iir, bft, bfr, iit);
        context.imageFrame.set(iilr, ilt, ilr, iilt);
        context.drawCurrent();
      }
    }

    // draw middle three
    if (hasLeft && colorIndex < colors.length && colors[colorIndex++] != 0) {
      context.frame.set(bfs, iit, iis, iib);
      context.imageFrame.set(ils, iilt, iils, iilb);
      context.drawCurrent();
    }

    if (colorIndex < colors.length && colors[colorIndex++] != 0) {
      // The centre tile maps the interior pixels onto the whole interior frame.
      context.frame.set(iis, iit, iir, iib);
      context.imageFrame.set(iils, iilt, iilr, iilb);
      context.drawCurrent();
    }

    if (hasRight && colorIndex < colors.length && colors[colorIndex++] != 0) {
      context.frame.set(iir, iit, bfr, iib);
      context.imageFrame.set(iilr, iilt, ilr, iilb);
      context.drawCurrent();
    }

    // draw bottom three
    if (hasBottom) {
      if (hasLeft && colorIndex < colors.length && colors[colorIndex++] != 0) {
        context.frame.set(bfs, iib, iis, bfb);
        context.imageFrame.set(ils, iilb, iils, ilb);
        context.drawCurrent();
      }

      if (colorIndex < colors.length && colors[colorIndex++] != 0) {
        context.frame.set(iis, iib, iir, bfb);
        context.imageFrame.set(iils, iilb, iilr, ilb);
        context.drawCurrent();
      }

      // The operands come in a different order than in the other tiles, but the result is the
      // same: colorIndex only advances when hasRight holds.
      if (colorIndex < colors.length && hasRight && colors[colorIndex++] != 0) {
        context.frame.set(iir, iib, bfr, bfb);
        context.imageFrame.set(iilr, iilb, ilr, ilb);
        context.drawCurrent();
      }
    }

    // pop image frame state
    context.imageFrameStack.pop();
    // These pops mirror the pushes in reverse order.
    context.imageFrameEnabledStack.pop();

    // pop frame state
    context.frameStack.pop();
  }
}
