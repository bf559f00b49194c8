package com.google.tv.libraries.leonardo.impl.util;

/**
 * A FIFO queue implemented as a singly-linked list that uses the storage of its elements via
 * abstract methods.
 */
public abstract class SinglyLinkedQueueUtil<Q, E> {
  private final SinglyLinkedListUtil<Q, E> singlyLinkedListUtil =
      new SinglyLinkedListUtil<Q, E>() {
        @Override
        public E loadFirst(Q queue) {
          return SinglyLinkedQueueUtil.this.loadFirst(queue);
        }

        @Override
        public E loadNext(Q queue, E element) {
          return SinglyLinkedQueueUtil.this.loadNext(queue, element);
        }

        @Override
        protected void storeFirst(Q queue, E element) {
          SinglyLinkedQueueUtil.this.storeFirst(queue, element);
        }

        @Override
        protected void storeNext(Q queue, E element1, E element2) {
          SinglyLinkedQueueUtil.this.storeNext(queue, element1, element2);
        }
      };

  public final boolean isEmpty(Q queue) {
    return singlyLinkedListUtil.isEmpty(queue);
  }

  /**
   * When an element is last, loadLast points at it and its next link stays null.
   */
  public final void enqueue(Q queue, E element) {
    E last = loadLast(queue);
    if (last != null) {
      singlyLinkedListUtil.insertAfter(queue, element, last);
    } else {
      // For an empty queue, insertFirst also sets element's next to the current first, which is
      // null.
      singlyLinkedListUtil.insertFirst(queue, element);
    }
    storeLast(queue, element);
  }

  public final E dequeue(Q queue) {
    E first = singlyLinkedListUtil.first(queue);
    // When the head is also the tail, it is the sole element, so last must be cleared or it would
    // point at a removed element.
    if (first == loadLast(queue)) {
      storeLast(queue, null);
    }
    // On an empty queue, first is null and removeFirst runs with a null element.
    singlyLinkedListUtil.removeFirst(queue);
    return first;
  }

  /**
   * Loads the element that comes after the given element in the queue.
   */
  protected abstract E loadNext(Q queue, E element);

  /**
   * Stores the element that comes after the given element in the queue.
   */
  protected abstract void storeNext(Q queue, E element1, E element2);

  /**
   * Returns the first element in the queue, or null if the queue is empty.
   */
  protected abstract E loadFirst(Q queue);

  /**
   * Returns the last element in the queue, or null if the queue is empty.
   */
  protected abstract E loadLast(Q queue);


  /**
   * Stores the first element in the queue, or null if the queue is empty.
   */
  protected abstract void storeFirst(Q queue, E element);

  /**
   * Stores the last element in the queue, or null if the queue is empty.
   */
  protected abstract void storeLast(Q queue, E element);

}
