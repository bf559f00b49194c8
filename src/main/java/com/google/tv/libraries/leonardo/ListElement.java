package com.google.tv.libraries.leonardo;

import com.google.common.base.Preconditions;
import com.google.tv.libraries.leonardo.impl.gl.GLElementWithChildren;
import com.google.tv.libraries.leonardo.impl.gl.GLListElement;

/**
 * An {@link Element} that lays out a list of {@link Item} objects either
 * vertically or horizontally. The direction of flow is controlled with
 * {@link #setOrientation}.
 *
 * <p>
 * Each {@code Item} contains a child {@code Element} and has a start and an end
 * position along the axis given by the orientation of this {@link ListElement}.
 *
 * @deprecated
 */
@Deprecated
public class ListElement extends InternalElementWithChildren<ListElement.Item> {
  /**
   * Controls the direction items in a {@link ListElement} flow.
   */
  public static enum Orientation {
    /** Arranges the children adjacent to each other in a row. */
    HORIZONTAL(GLListElement.Orientation.HORIZONTAL),
    /** Arranges the children one above the other from top to bottom. */
    VERTICAL(GLListElement.Orientation.VERTICAL);

    private final GLListElement.Orientation glOrientation;

    private Orientation(GLListElement.Orientation glOrientation) {
      this.glOrientation = glOrientation;
    }
  }

  /**
   * Holds one child {@link Element} at a start/end range within a
   * {@link ListElement}.
   */
  public static class Item extends ElementWithChildren<Element> {
    /**
     * Start of the item along the list axis; stored as an int, so a null Integer value would fail
     * on unboxing.
     */
    static final Property<Item, Integer> startProperty = new Property<Item, Integer>() {
      @Override
      protected void saveValue(Item object, Integer value) {
        object.start = value;
      }

      @Override
      protected Integer loadValue(Item object) {
        return object.start;
      }
    };

    /**
     * End of the item along the list axis; a null Integer value would also fail on unboxing.
     */
    static final Property<Item, Integer> endProperty = new Property<Item, Integer>() {
      @Override
      protected void saveValue(Item object, Integer value) {
        object.end = value;
      }

      @Override
      protected Integer loadValue(Item object) {
        return object.end;
      }
    };

    int start;
    int end;

    public Item(LeonardoContext context) {
      super(context);
    }

    public Item(Element child) {
      this(child.context);
      setChild(child);
    }

    public final void setStart(int start) {
      startProperty.setValue(this, start);
    }

    public final void setEnd(int end) {
      endProperty.setValue(this, end);
    }

    @Override
    final void glElementWithChildrenSync() {
      // Copies start and end to the GL item during sync; setters only mark the item as needing a
      // sync.
      GLListElement.Item glItem = glItem();
      glItem.start = start;
      glItem.end = end;
    }

    @Override
    final GLElementWithChildren createGLElementWithChildren() {
      return new GLListElement.Item(context.glContext());
    }

    final GLListElement.Item glItem() {
      // Safe only because createGLElementWithChildren always builds a GLListElement.Item.
      return (GLListElement.Item) glElement();
    }
  }

  private static final Property<ListElement, Orientation> orientationProperty =
      new Property<ListElement, Orientation>() {
        @Override
        protected void saveValue(ListElement object, Orientation value) {
          object.orientation = value;
        }

        @Override
        protected Orientation loadValue(ListElement object) {
          return object.orientation;
        }
      };

  /**
   * No public setter is shown for the cursor item, so it stays null unless set from inside the
   * package.
   */
  private static final Property<ListElement, ListElement.Item> cursorItemProperty =
      new Property<ListElement, ListElement.Item>() {
        @Override
        protected void saveValue(ListElement object, Item value) {
          object.cursorItem = value;
        }

        @Override
        protected Item loadValue(ListElement object) {
          return object.cursorItem;
        }
      };

  /**
   * VERTICAL until setOrientation is called, so sync never reads a null orientation.
   */
  Orientation orientation = Orientation.VERTICAL;
  ListElement.Item cursorItem;

  public ListElement(LeonardoContext context) {
    super(context);
  }

  public final void setOrientation(ListElement.Orientation orientation) {
    // Rejects null here because sync dereferences orientation.glOrientation.
    Preconditions.checkNotNull(orientation);
    orientationProperty.setValue(this, orientation);
  }

  /**
   * Adds a child {@link ListElement.Item} to the end of the element list.
   *
   * @param child a {@code ListElement.Item} to add
   */
  public final void addChildLast(Item child) {
    internalAddChildLast(child);
  }

  /**
   * @deprecated Use {@link #addChildLast(Item)} instead.
   */
  @Deprecated
  public final void addLast(Item child) {
    addChildLast(child);
  }

  @Override
  final void glElementWithChildrenSync() {
    GLListElement glListElement = glListElement();
    glListElement.orientation = this.orientation.glOrientation;
    // A null cursor item is passed to the GL side as null instead of failing in glItem().
    glListElement.cursorItem = glItemIfNotNull(this.cursorItem);
  }

  @Override
  final GLElementWithChildren createGLElementWithChildren() {
    return new GLListElement(context.glContext());
  }

  final GLListElement glListElement() {
    // Safe only because createGLElementWithChildren always returns a GLListElement.
    return (GLListElement) glElement();
  }

  static GLListElement.Item glItemIfNotNull(ListElement.Item item) {
    return (item == null) ? null : item.glItem();
  }

}
