/*
 * Adds per-element ownership to a doubly linked list whose links are kept wherever subclasses
 * store them. An inner DoublyLinkedListUtil does all the linking, and its storage hooks forward to
 * the abstract hooks of this class. Each element also holds a reference to the list that owns it:
 * insertion links the element at the tail and then records the owner, while removal clears the
 * owner and then unlinks the element.
 */
package com.google.tv.libraries.leonardo.impl.util;

/**
 * A {@link DoublyLinkedListUtil} that handles elements of the same type with one list per
 * owner.
 */
public abstract class OwningDoublyLinkedListUtil<L, E> {
  /**
   * Adapter that sends every storage call of the generic doubly linked list back to the abstract
   * hooks below, so the linking logic never needs to know where links live.
   */
  private final DoublyLinkedListUtil<L, E> doublyLinkedListUtil =
      new DoublyLinkedListUtil<L, E>() {
        @Override
        protected E loadFirst(L list) {
          return OwningDoublyLinkedListUtil.this.loadFirst(list);
        }

        @Override
        protected E loadLast(L list) {
          return OwningDoublyLinkedListUtil.this.loadLast(list);
        }

        @Override
        protected E loadNext(L list, E element) {
          return OwningDoublyLinkedListUtil.this.loadNext(list, element);
        }

        @Override
        protected E loadPrevious(L list, E element) {
          return OwningDoublyLinkedListUtil.this.loadPrevious(list, element);
        }

        @Override
        protected void storeFirst(L list, E element) {
          OwningDoublyLinkedListUtil.this.storeFirst(list, element);
        }

        @Override
        protected void storeLast(L list, E element) {
          OwningDoublyLinkedListUtil.this.storeLast(list, element);
        }

        @Override
        protected void storeNext(L list, E element1, E element2) {
          OwningDoublyLinkedListUtil.this.storeNext(list, element1, element2);
        }

        @Override
        protected void storePrevious(L list, E element1, E element2) {
          OwningDoublyLinkedListUtil.this.storePrevious(list, element1, element2);
        }
      };

  /**
   * Membership is a reference comparison between the element's stored owner and the given list; it
   * does not walk the links.
   */
  public final boolean contains(L list, E element) {
    return loadOwner(element) == list;
  }

  public final E first(L list) {
    return doublyLinkedListUtil.first(list);
  }

  /**
   * An element that is already in a list must be removed first; otherwise its next and previous
   * links would be overwritten while its old neighbours still point at it.
   */
  public final void insertLast(L list, E element) {
    doublyLinkedListUtil.insertLast(list, element);
    storeOwner(element, list);
  }

  /**
   * The element must belong to the given list, because the inner removal reads its neighbours from
   * the element's own links and then rewrites those neighbours or the list ends.
   */
  public final void remove(L list, E element) {
    storeOwner(element, null);
    doublyLinkedListUtil.remove(list, element);
  }

  /**
   * Loads the list to which the given element belongs.
   */
  protected abstract L loadOwner(E element);

  /**
   * Stores the list to which the given element belongs.
   */
  protected abstract void storeOwner(E element, L list);

  /**
   * A null from loadFirst or loadLast means the list is empty, and the inner list relies on this
   * when it picks between inserting at an end and inserting beside a neighbour.
   */
  protected abstract E loadFirst(L list);

  protected abstract E loadLast(L list);

  protected abstract E loadNext(L list, E element);

  protected abstract E loadPrevious(L list, E element);

  protected abstract void storeFirst(L list, E element);

  protected abstract void storeLast(L list, E element);

  protected abstract void storeNext(L list, E element1, E element2);

  protected abstract void storePrevious(L list, E element1, E element2);
}
