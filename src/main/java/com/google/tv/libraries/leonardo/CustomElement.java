package com.google.tv.libraries.leonardo;

import com.google.tv.libraries.leonardo.impl.gl.GLElementWithChildren;

/**
 * Base class for elements whose children are managed by the subclass through
 * the protected custom child methods. Subclasses can schedule deferred work
 * with {@link #setNeedsUpdate()} and perform it in {@link #update()}.
 */
public abstract class CustomElement extends InternalElementWithChildren<Element> {
  public CustomElement(LeonardoContext context) {
    super(context);
  }

  /**
   * Constructs a CustomElement, setting the passed Element as the custom child.
   *
   * @param customChild the custom child.
   * @see #setCustomChild
   */
  public CustomElement(Element customChild) {
    // Takes the custom child's context, so the child must not be null.
    this(customChild.context); // delegate
    setCustomChild(customChild);
  }

  /**
   * Sets the given child as the custom child of this element.
   *
   * @param newCustomChild child of this {@code CustomElement}.
   */
  protected final void setCustomChild(Element newCustomChild) {
    // A custom element holds one custom child; these wrappers expose the internal child methods to
    // subclasses.
    internalSetChild(newCustomChild);
  }

  /** Same as {@link #internalChild()}. */
  protected final Element customChild() {
    return internalChild();
  }

  /** Same as {@link #internalFirstChild()}. */
  protected final Element firstCustomChild() {
    return internalFirstChild();
  }

  /** Same as {@link #internalLastChild()}. */
  protected final Element lastCustomChild() {
    return internalLastChild();
  }

  /** Same as {@link #internalNextChild(LeonardoObject)}. */
  protected final Element nextCustomChild(Element childOfCustomChild) {
    // The argument is a child of the custom child, not of this element.
    return internalNextChild(childOfCustomChild);
  }

  /** Same as {@link #internalPreviousChild(LeonardoObject)}. */
  protected final Element previousCustomChild(Element childOfCustomChild) {
    return internalPreviousChild(childOfCustomChild);
  }

  /** Same as {@link #internalContainsChild(LeonardoObject)}. */
  protected final boolean containsCustomChild(Element object) {
    return internalContainsChild(object);
  }

  /** Same as {@link #internalAddChildFirst(LeonardoObject)}. */
  protected final void addCustomChildFirst(Element newCustomChildOfCustomChild) {
    internalAddChildFirst(newCustomChildOfCustomChild);
  }

  /** Same as {@link #internalAddChildLast(LeonardoObject)}. */
  protected final void addCustomChildLast(Element newCustomChildOfCustomChild) {
    internalAddChildLast(newCustomChildOfCustomChild);
  }

  /** Same as {@link #internalAddChildBefore(LeonardoObject, LeonardoObject)}. */
  protected final void addCustomChildBefore(Element newCustomChildOfCustomChild,
      Element customChildOfCustomChild) {
    internalAddChildBefore(newCustomChildOfCustomChild, customChildOfCustomChild);
  }

  /** Same as {@link #internalAddChildAfter(LeonardoObject, LeonardoObject)}. */
  protected final void addCustomChildAfter(Element newCustomChildOfCustomChild,
      Element customChildOfCustomChild) {
    internalAddChildAfter(newCustomChildOfCustomChild, customChildOfCustomChild);
  }

  /** Same as {@link #internalRemoveChild(LeonardoObject)}. */
  protected final void removeCustomChild(Element customChildOfCustomChild) {
    internalRemoveChild(customChildOfCustomChild);
  }

  /** Same as {@link #internalRemoveAllChildren()}. */
  protected final void removeAllCustomChildren() {
    internalRemoveAllChildren();
  }

  /**
   * Stays null until the first setNeedsUpdate, so elements that never schedule work allocate no
   * updater.
   */
  private DeferredUpdater deferredUpdater;

  /**
   * Schedules a deferred call to {@link #update()}. The updater is created
   * lazily on first use.
   *
   * @see #needsUpdate()
   */
  protected final void setNeedsUpdate() {
    if (deferredUpdater == null) {
      // The inner class forwards to this element's update so subclasses only override update().
      deferredUpdater = new DeferredUpdater(context) {
        @Override protected void update() {
          CustomElement.this.update();
        }
      };
    }
    deferredUpdater.setNeedsUpdate();
  }

  /**
   * Returns whether an update has been scheduled and not yet run.
   */
  protected final boolean needsUpdate() {
    // False when nothing has ever been scheduled, because no updater exists yet.
    return deferredUpdater != null && deferredUpdater.needsUpdate();
  }

  /**
   * Immediately updates this element, if and only if {@link #needsUpdate()} is true.
   */
  protected final void updateIfNeeded() {
    // With no updater, nothing was ever scheduled, so this does nothing.
    if (deferredUpdater != null) {
      deferredUpdater.updateIfNeeded();
    }
  }

  /**
   * Called when a scheduled update runs. This method does nothing by default.
   */
  protected void update() {}

  @Override
  final GLElementWithChildren createGLElementWithChildren() {
    // Uses the plain GL element with children; this class adds no GL state of its own.
    return new GLElementWithChildren(context.glContext());
  }

  /** Use {@link #setCustomChild} instead. */
  @Deprecated
  protected final void setContentElement(Element child) { setCustomChild(child); }

  /** Use {@link #customChild()} instead. */
  @Deprecated
  protected final Element contentElement() { return customChild(); }
}
