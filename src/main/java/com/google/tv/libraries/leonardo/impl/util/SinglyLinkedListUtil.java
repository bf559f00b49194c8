/*
 * Keeps a singly linked list whose head and per-element next links are stored by subclass hooks,
 * with null marking both an empty list and the end of the list. Each insert and remove reads a
 * link before overwriting it.
 */
package com.google.tv.libraries.leonardo.impl.util;

/**
 * A singly linked list implementation that uses the storage of its elements via abstract methods.
 */
public abstract class SinglyLinkedListUtil<L, E> {
  public final boolean isEmpty(L list) {
    return loadFirst(list) == null;
  }

  public final E first(L list) {
    return loadFirst(list);
  }

  public final E next(L list, E element) {
    return loadNext(list, element);
  }

  /**
   * Reading the old head before storing the new one makes this work on an empty list too, where
   * the new element's next becomes null.
   */
  public final void insertFirst(L list, E element) {
    storeNext(list, element, loadFirst(list));
    storeFirst(list, element);
  }

  public final void insertAfter(L list, E element1, E element2) {
    storeNext(list, element1, loadNext(list, element2));
    storeNext(list, element2, element1);
  }

  public final E removeFirst(L list) {
    E element = loadFirst(list);
    storeFirst(list, loadNext(list, element));
    storeNext(list, element, null);
    return element;
  }

  /**
   * element1 must have a successor; the removed element's link is set to null so that it keeps no
   * stale pointer.
   */
  public final E removeAfter(L list, E element1) {
    E element2 = loadNext(list, element1);
    storeNext(list, element1, loadNext(list, element2));
    storeNext(list, element2, null);
    return element2;
  }

  protected abstract E loadFirst(L list);

  protected abstract E loadNext(L list, E element);

  protected abstract void storeFirst(L list, E element);

  protected abstract void storeNext(L list, E element1, E element2);
}
