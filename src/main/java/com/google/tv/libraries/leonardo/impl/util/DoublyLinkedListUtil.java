package com.google.tv.libraries.leonardo.impl.util;

/**
 * A doubly linked list implementation that uses the storage of its elements via abstract methods.
 */
public abstract class DoublyLinkedListUtil<L, E> {
  /**
   * View that follows next links from the first element.
   */
  private final SinglyLinkedListUtil<L, E> forwardSinglyLinkedListUtil =
      new SinglyLinkedListUtil<L, E>() {
        @Override
        public E loadFirst(L list) {
          return DoublyLinkedListUtil.this.loadFirst(list);
        }

        @Override
        public E loadNext(L list, E element) {
          return DoublyLinkedListUtil.this.loadNext(list, element);
        }

        @Override
        protected void storeFirst(L list, E element) {
          DoublyLinkedListUtil.this.storeFirst(list, element);
        }

        @Override
        protected void storeNext(L list, E element1, E element2) {
          DoublyLinkedListUtil.this.storeNext(list, element1, element2);
        }
      };

  /**
   * View that follows previous links from the last element, so singly linked operations on it
   * maintain the backward chain.
   */
  private final SinglyLinkedListUtil<L, E> backwardSinglyLinkedListUtil =
      new SinglyLinkedListUtil<L, E>() {
        @Override
        public E loadFirst(L list) {
          return DoublyLinkedListUtil.this.loadLast(list);
        }

        @Override
        public E loadNext(L list, E element) {
          return DoublyLinkedListUtil.this.loadPrevious(list, element);
        }

        @Override
        protected void storeFirst(L list, E element) {
          DoublyLinkedListUtil.this.storeLast(list, element);
        }

        @Override
        protected void storeNext(L list, E element1, E element2) {
          DoublyLinkedListUtil.this.storePrevious(list, element1, element2);
        }
      };

  /**
   * Returns the first element.
   */
  public final E first(L list) {
    return forwardSinglyLinkedListUtil.first(list);
  }

  /**
   * Returns the last element.
   */
  public final E last(L list) {
    return backwardSinglyLinkedListUtil.first(list);
  }

  /**
   * Returns the element that comes after a given element.
   */
  public final E next(L list, E element) {
    return forwardSinglyLinkedListUtil.next(list, element);
  }

  /**
   * Returns the element that comes before a given element.
   */
  public final E previous(L list, E element) {
    return backwardSinglyLinkedListUtil.next(list, element);
  }

  /**
   * Inserts an element at the beginning of the list.
   */
  public final void insertFirst(L list, E element) {
    // Each insert updates the backward chain first, while the forward links still describe the old
    // list. The forward insert then overwrites element's next link.
    E prevFirst = forwardSinglyLinkedListUtil.loadFirst(list);
    if (prevFirst == null) {
      backwardSinglyLinkedListUtil.insertFirst(list, element);
    } else {
      // Going backward, inserting "after" the old first means element comes before it.
      backwardSinglyLinkedListUtil.insertAfter(list, element, prevFirst);
    }
    forwardSinglyLinkedListUtil.insertFirst(list, element);
  }

  /**
   * Inserts an element at the end of the list.
   */
  public final void insertLast(L list, E element) {
    E prevLast = backwardSinglyLinkedListUtil.loadFirst(list);
    if (prevLast == null) {
      forwardSinglyLinkedListUtil.insertFirst(list, element);
    } else {
      forwardSinglyLinkedListUtil.insertAfter(list, element, prevLast);
    }
    backwardSinglyLinkedListUtil.insertFirst(list, element);
  }

  /**
   * Inserts an element after another element.
   */
  public final void insertAfter(L list, E element1, E element2) {
    // This is element2's old successor. In the backward chain element1 goes after it, or becomes
    // the last element when element2 was last.
    E nextNext = forwardSinglyLinkedListUtil.loadNext(list, element2);
    if (nextNext == null) {
      backwardSinglyLinkedListUtil.insertFirst(list, element1);
    } else {
      backwardSinglyLinkedListUtil.insertAfter(list, element1, nextNext);
    }
    forwardSinglyLinkedListUtil.insertAfter(list, element1, element2);
  }

  /**
   * Inserts an element before another element.
   */
  public final void insertBefore(L list, E element1, E element2) {
    // This is element2's old predecessor. In the forward chain element1 goes after it, or becomes
    // first when element2 was first.
    E prevNext = backwardSinglyLinkedListUtil.loadNext(list, element2);
    if (prevNext == null) {
      forwardSinglyLinkedListUtil.insertFirst(list, element1);
    } else {
      forwardSinglyLinkedListUtil.insertAfter(list, element1, prevNext);
    }
    backwardSinglyLinkedListUtil.insertAfter(list, element1, element2);
  }

  /**
   * Removes an element from the list.
   */
  public final void remove(L list, E element) {
    // Both neighbours are read before any unlinking, because each remove step clears the removed
    // element's link.
    E next = forwardSinglyLinkedListUtil.loadNext(list, element);
    E prev = backwardSinglyLinkedListUtil.loadNext(list, element);

    if (next == null) {
      // A null next means element is last, so it is the head of the backward chain.
      backwardSinglyLinkedListUtil.removeFirst(list);
    } else {
      backwardSinglyLinkedListUtil.removeAfter(list, next);
    }

    if (prev == null) {
      // A null prev means element is first.
      forwardSinglyLinkedListUtil.removeFirst(list);
    } else {
      forwardSinglyLinkedListUtil.removeAfter(list, prev);
    }
  }

  /**
   * Loads the first element in the list.
   */
  protected abstract E loadFirst(L list);

  /**
   * Loads the last element in the list.
   */
  protected abstract E loadLast(L list);

  /**
   * Loads the element that comes after a given element.
   */
  protected abstract E loadNext(L list, E element);

  /**
   * Loads the element that comes before a given element.
   */
  protected abstract E loadPrevious(L list, E element);

  /**
   * Stores the first element.
   */
  protected abstract void storeFirst(L list, E first);

  /**
   * Stores the last element.
   */
  protected abstract void storeLast(L list, E last);

  /**
   * Stores the element after a given element.
   */
  protected abstract void storeNext(L list, E element, E next);

  /**
   * Stores the element before a given element.
   */
  protected abstract void storePrevious(L list, E element, E previous);
}
