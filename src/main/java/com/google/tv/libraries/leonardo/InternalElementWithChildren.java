/*
 * Keeps an element's children in a doubly linked list whose links are the parent's firstChild and
 * lastChild fields and each child's previousSibling and nextSibling fields, with the child's
 * parent field marking membership. Each operation checks the thread and its arguments, edits links
 * through the shared list helper, then sets or clears the parent. Each link change marks the
 * touched object as needing sync, and glElementSync later copies the first and last child into the
 * GL-side element. Subclasses supply the GL element type and may add sync work in
 * glElementWithChildrenSync.
 */
package com.google.tv.libraries.leonardo;

import com.google.common.base.Preconditions;
import com.google.tv.libraries.leonardo.impl.gl.GLElement;
import com.google.tv.libraries.leonardo.impl.gl.GLElementWithChildren;
import com.google.tv.libraries.leonardo.impl.util.DoublyLinkedListUtil;

/**
 * An {@link Element} that can have children, stored internally as a linked list.
 */
abstract class InternalElementWithChildren<E extends Element> extends Element {

  /**
   * One stateless helper serves all instances because it reads and writes links only on the list
   * and nodes passed to it; the raw cast widens its type to accept any child type.
   */
  private static final DoublyLinkedListUtil<InternalElementWithChildren<?>, Element> children =
      (DoublyLinkedListUtil<InternalElementWithChildren<?>, Element>) (DoublyLinkedListUtil)
      new DoublyLinkedListUtil<InternalElementWithChildren<Element>, Element>() {
        @Override
        public Element loadFirst(InternalElementWithChildren<Element> list) {
          return list.firstChild;
        }

        @Override
        public Element loadLast(InternalElementWithChildren<Element> list) {
          return list.lastChild;
        }

        @Override
        public Element loadPrevious(InternalElementWithChildren<Element> list, Element node) {
          return node.previousSibling;
        }

        @Override
        public Element loadNext(InternalElementWithChildren<Element> list, Element node) {
          return node.nextSibling;
        }

        @Override
        protected void storeFirst(InternalElementWithChildren<Element> list, Element node) {
          // Each store marks the object whose field changed as needing sync, so head, tail and
          // sibling changes all reach the next sync.
          list.firstChild = node;
          list.setNeedsSync();
        }

        @Override
        protected void storeLast(InternalElementWithChildren<Element> list, Element node) {
          list.lastChild = node;
          list.setNeedsSync();
        }

        @Override
        protected void storePrevious(InternalElementWithChildren<Element> list, Element node,
            Element prev) {
          node.previousSibling = prev;
          node.setNeedsSync();
        }

        @Override
        protected void storeNext(InternalElementWithChildren<Element> list, Element node,
            Element next) {
          node.nextSibling = next;
          node.setNeedsSync();
        }
      };

  /* package */ E firstChild;
  /* package */ E lastChild;

  public InternalElementWithChildren(LeonardoContext context) {
    super(context);
  }

  final void internalSetChild(E elementToAdd) {
    checkThread();
    // Replaces all children with at most one: the list is emptied first, so the new element goes
    // into an empty list, and null leaves it empty.
    internalRemoveAllChildren();
    if (elementToAdd != null) {
      internalAddChildLast(elementToAdd);
    }
  }

  final E internalChild() {
    checkThread();
    // Yields the child only when there is exactly one: with no children the first test gives null,
    // and with two or more the first child's next is non-null, which also gives null.
    return internalFirstChild() == null ? null :
           internalNextChild(internalFirstChild()) != null ? null :
           internalFirstChild();
  }

  final E internalFirstChild() {
    checkThread();
    return (E) children.first(this);
  }

  final E internalLastChild() {
    checkThread();
    return (E) children.last(this);
  }

  final E internalNextChild(E child) {
    checkThread();
    Preconditions.checkNotNull(child);
    checkContainsChild(child);
    return (E) children.next(this, child);
  }

  final E internalPreviousChild(E child) {
    checkThread();
    Preconditions.checkNotNull(child);
    checkContainsChild(child);
    return (E) children.previous(this, child);
  }

  final boolean internalContainsChild(E child) {
    checkThread();
    Preconditions.checkNotNull(child);
    // Membership is decided from the child's parent field alone, without walking the list.
    return child.parent == this;
  }

  final void internalAddChildFirst(E childElement) {
    checkThread();
    Preconditions.checkNotNull(childElement);
    checkForAddChild(childElement);
    children.insertFirst(this, childElement);
    didAttachChild(childElement);
  }

  final void internalAddChildLast(E childElement) {
    checkThread();
    Preconditions.checkNotNull(childElement);
    checkForAddChild(childElement);
    children.insertLast(this, childElement);
    didAttachChild(childElement);
  }

  final void internalAddChildBefore(E childElement, E nextSibling) {
    checkThread();
    Preconditions.checkNotNull(childElement);
    Preconditions.checkNotNull(nextSibling);
    // The anchor sibling is checked to belong here before the new child is checked, so a foreign
    // anchor fails before any link changes.
    checkContainsChild(nextSibling);
    checkForAddChild(childElement);
    children.insertBefore(this, childElement, nextSibling);
    didAttachChild(childElement);
  }

  final void internalAddChildAfter(E childElement, E previousSibling) {
    checkThread();
    Preconditions.checkNotNull(childElement);
    Preconditions.checkNotNull(previousSibling);
    checkContainsChild(previousSibling);
    checkForAddChild(childElement);
    children.insertAfter(this, childElement, previousSibling);
    didAttachChild(childElement);
  }

  final void internalRemoveChild(E childElement) {
    checkThread();
    Preconditions.checkNotNull(childElement);
    checkContainsChild(childElement);
    // willDetachObject runs while the child is still linked and parented; the parent field is
    // cleared before its links are removed.
    willDetachChild(childElement);
    children.remove(this, childElement);
  }

  final void internalRemoveAllChildren() {
    checkThread();
    E child;
    // Always removes the current head, so no next link is read from an element that was already
    // unlinked.
    while ((child = internalFirstChild()) != null) {
      internalRemoveChild(child);
    }
  }

  @Override
  final void retainChildren() {
    for (E child = internalFirstChild(); child != null; child = internalNextChild(child)) {
      child.retain();
    }
  }

  @Override
  final void releaseChildren() {
    // Releases walk from last to first, the reverse of the order retainChildren uses.
    for (E child = internalLastChild(); child != null; child = internalPreviousChild(child)) {
      child.release();
    }
  }

  private void checkContainsChild(E child) {
    if (!internalContainsChild(child)) {
      throw new IllegalStateException("Given element is not a child of this element.");
    }
  }

  private void checkForAddChild(E childToAdd) {
    checkSameContext(childToAdd);
    // A child of this element and a child of another element are rejected with separate messages;
    // an element can be added only when it has no parent.
    if (childToAdd.parent == this) {
      throw new IllegalStateException("Given element is already a child of this element.");
    }
    if (childToAdd.parent != null) {
      throw new IllegalStateException("Given element is already a child of another element.");
    }
  }

  private void willDetachChild(Element child) {
    Preconditions.checkState(child.parent == this);
    willDetachObject(child);
    child.parent = null;
  }

  private void didAttachChild(Element child) {
    // The parent is set after the links are inserted and before the attach notification.
    Preconditions.checkState(child.parent == null);
    child.parent = this;
    didAttachObject(child);
  }

  // gl element

  @Override
  final void glElementSync() {
    GLElementWithChildren glElementWithChildren = glElementWithChildren();
    // Copies the head and tail as their GL elements, then lets subclasses sync further state.
    glElementWithChildren.firstChild = glElementOrNull(firstChild);
    glElementWithChildren.lastChild = glElementOrNull(lastChild);
    glElementWithChildrenSync();
  }

  /* package */ void glElementWithChildrenSync() {
    // Nothing
  }

  final GLElementWithChildren glElementWithChildren() {
    return (GLElementWithChildren) glElement();
  }

  @Override
  final GLElement createGLElement() {
    // Routing through createGLElementWithChildren makes the GL element a GLElementWithChildren,
    // which the cast in glElementWithChildren relies on.
    return createGLElementWithChildren();
  }

  abstract GLElementWithChildren createGLElementWithChildren();

}
