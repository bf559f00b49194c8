package com.google.tv.libraries.leonardo;

/**
 * Base class for Elements that accept children.
 *
 * <p>
 * See {@link InternalElementWithChildren} for documentation on concrete
 * methods.
 *
 * <p>
 * All methods that operate on children will throw an
 * IllegalArgumentException when passed children that are not part of this
 * <code>ElementWithChildren</code>.
 *
 */
public abstract class ElementWithChildren<E extends Element> extends
        InternalElementWithChildren<E> {

    /**
     * Creates a new ElementWithChildren.
     *
     * @param context
     *            the Leonardo context to which the created element will belong
     */
    public ElementWithChildren(LeonardoContext context) {
        // The context is fixed at construction and every child passed to the methods below is
        // checked against it by the superclass.
        super(context);
    }

    // ==================================================================================
    // Child getters and setters
    // ==================================================================================

    /**
     * Sets the given element as the only child of this element.
     *
     * @param child
     *            the element to add, or {@code null} to set an empty child
     * @throws IllegalArgumentException
     *             if the element is already the child of some other object
     * @throws IllegalStateException
     *             if this element already has a child
     */
    public final void setChild(final E child) {
        // Passing null leaves this element with an empty child slot rather than removing the slot
        // itself.
        internalSetChild(child);
    }

    /**
     * Returns the first child of this element.
     *
     * NOTE: Free of side effects.
     *
     * @return the child, or {@code null} if the element has no children
     */
    public final E child() {
        // Same result as firstChild(); kept for elements that are expected to hold a single child.
        return internalChild();
    }

    /**
     * Returns the first child of this element.
     *
     * NOTE: Free of side effects.
     *
     * @return the child, or {@code null} if the element has no children
     */
    public final E firstChild() {
        // Reads only; calling it does not mark the element for a render sync.
        return internalFirstChild();
    }

    /**
     * Returns the last child of this element.
     *
     * NOTE: Free of side effects.
     *
     * @return the child, or {@code null} if the element has no children
     */
    public final E lastChild() {
        // For a single child this returns the same element as firstChild().
        return internalLastChild();
    }

    /**
     * Returns the following child in rendering order.
     *
     * @param child
     *            the child to be placed before the one returned
     * @return the child element, or {@code null} if the given child was the
     *         last one
     * @throws IllegalArgumentException
     *             if the given child is not a child of this element
     */
    public final E nextChild(final E child) {
        // Order here is rendering order, so the returned child is drawn after, and therefore in
        // front of, the given one.
        return internalNextChild(child);
    }

    /**
     * Returns the previous child in rendering order.
     *
     * @param child
     *            the child to be placed after the one returned
     * @return the child element, or {@code null} if the given child was the
     *         first one
     * @throws IllegalArgumentException
     *             if the given child is not a child of this element
     */
    public final E previousChild(final E child) {
        // Walking with this from lastChild() visits children from front-most to back-most.
        return internalPreviousChild(child);
    }

    /**
     * Returns true if the given element is one if this object's children.
     *
     * @param child
     *            the child to be searched for
     * @return true if the given element is one if this object's children
     * @throws IllegalArgumentException
     *             if the given element is not an element of this object's
     *             context
     */
    public final boolean containsChild(final E child) {
        // A child of another context is rejected with an exception instead of answering false.
        return internalContainsChild(child);
    }

    /**
     * Inserts an element as the first child.
     *
     * Throws an {@link IllegalStateException} if this method cannot be called.
     *
     * @param child
     *            the element to add
     * @throws IllegalArgumentException
     *             if the given element is already the child of some other
     *             object, or already a child of this object. It also throws
     *             this exception if the added element does not match the
     *             requirements of this subclass of {@link ElementWithChildren}.
     */
    public final void addChildFirst(final E child) {
        // The new first child is drawn first, so it ends up behind every existing child.
        internalAddChildFirst(child);
    }

    /**
     * Adds an element as the last child. The given element will be rendered
     * in-front of current children.
     *
     * Throws an {@link IllegalStateException} if this method cannot be called.
     *
     * @param child
     *            the element to add
     * @throws IllegalArgumentException
     *             if the given element is already the child of some other
     *             object, or already a child of this object. It also throws
     *             this exception if the added element does not match the
     *             requirements of this subclass of {@link ElementWithChildren}.
     */
    public final void addChildLast(final E child) {
        // The new last child is drawn last and so appears in front of all current children.
        internalAddChildLast(child);
    }

    /**
     * Inserts an element before an existing child.
     *
     * @param existingChild
     *            the existing child
     * @param childToInsert
     *            the element to add
     * @throws IllegalArgumentException
     *             if either element is already the child of some other object
     *             or the {@code existingChild} is not a child of this object.
     *             It also throws this exception if the added element does not
     *             match the requirements of this subclass of
     *             {@link ElementWithChildren}.
     */
    public final void addChildBefore(final E existingChild, final E childToInsert) {
        // Both arguments are checked before anything changes, so a rejected insert leaves the list
        // as it was.
        internalAddChildBefore(childToInsert, existingChild);
    }

    /**
     * Inserts an element after an existing child.
     *
     * @param existingChild
     *            the existing child
     * @param childToInsert
     *            the element to add
     * @throws IllegalArgumentException
     *             if either element is already the child of some other object
     *             or the {@code existingChild} is not a child of this object.
     *             It also throws this exception if the added element does not
     *             match the requirements of this subclass of
     *             {@link ElementWithChildren}.
     */
    public final void addChildAfter(final E existingChild, final E childToInsert) {
        // The inserted child is drawn directly after existingChild, which places it just in front
        // of it.
        internalAddChildAfter(childToInsert, existingChild);
    }

    /**
     * Removes a child.
     *
     * @param child
     *            an element that matches object identity, not value
     * @throws IllegalArgumentException
     *             if the given element is not a child of this object
     */
    public final void removeChild(final E child) {
        // Matching is by identity, so an equal but distinct element is treated as not a child and
        // throws.
        internalRemoveChild(child);
    }

    /**
     * Removes all children of this element.
     */
    public final void removeAllChildren() {
        // Safe to call on an element that already has no children.
        internalRemoveAllChildren();
    }

    // ==================================================================================
    // Deprecated methods
    // ==================================================================================

    /**
     * @deprecated use {@link #setChild(Element)} instead.
     */
    @Deprecated
    public final void setElement(E element) {
        // Behaves exactly like setChild, including its exceptions.
        setChild(element);
    }

    /**
     * @deprecated use {@link #child()} instead.
     */
    @Deprecated
    public final E element() {
        // Behaves exactly like child().
        return child();
    }
}
