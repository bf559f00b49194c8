package com.google.tv.libraries.leonardo.impl.gl;

import android.graphics.RectF;

/**
 * Draws each {@link Item} in a band of the current frame: from {@code start} to {@code end} below
 * its top when VERTICAL, or right of its left edge when HORIZONTAL.
 */
public class GLListElement extends GLElementWithChildren {

  public enum Orientation {
    HORIZONTAL,
    VERTICAL
  }

  /**
   * One entry of a list, drawing its children in the band the list gives it.
   */
  public static class Item extends GLElementWithChildren {

    public int start;
    public int end;

    public Item(GLLeonardoContext context) {
      super(context);
    }
  }

  public Orientation orientation = Orientation.VERTICAL;
  public Item cursorItem;

  public GLListElement(GLLeonardoContext context) {
    super(context);
  }

  @Override
  void draw() {
    RectF f = context.frame;
    float left = f.left;
    float top = f.top;
    float right = f.right;
    float bottom = f.bottom;
    for (GLElement child = firstChild; child != null; child = child.nextSibling) {
      Item item = (Item) child;
      context.frameStack.push();
      if (orientation == Orientation.VERTICAL) {
        f.set(left, top + item.start, right, top + item.end);
      } else {
        f.set(left + item.start, top, left + item.end, bottom);
      }
      item.draw();
      context.frameStack.pop();
    }
  }
}
