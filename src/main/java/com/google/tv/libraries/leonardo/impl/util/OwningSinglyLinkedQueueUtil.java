package com.google.tv.libraries.leonardo.impl.util;

/**
 * A {@link SinglyLinkedQueueUtil} that handles elements of a single type with multiple queues with
 * the first and last element of each queue stored in the queue and the next linked-list element and
 * queue owner stored in the element.
 */
public abstract class OwningSinglyLinkedQueueUtil<Q, E> {
  /**
   * Adds owner bookkeeping on top of a plain queue whose links are stored by the subclass.
   */
  private final SinglyLinkedQueueUtil<Q, E> singlyLinkedQueueUtil =
      new SinglyLinkedQueueUtil<Q, E>() {
        @Override
        protected E loadFirst(Q queue) {
          return OwningSinglyLinkedQueueUtil.this.loadFirst(queue);
        }

        @Override
        protected E loadLast(Q queue) {
          return OwningSinglyLinkedQueueUtil.this.loadLast(queue);
        }

        @Override
        protected E loadNext(Q queue, E element) {
          return OwningSinglyLinkedQueueUtil.this.loadNext(queue, element);
        }

        @Override
        protected void storeFirst(Q queue, E element) {
          OwningSinglyLinkedQueueUtil.this.storeFirst(queue, element);
        }

        @Override
        protected void storeLast(Q queue, E element) {
          OwningSinglyLinkedQueueUtil.this.storeLast(queue, element);
        }

        @Override
        protected void storeNext(Q queue, E element1, E element2) {
          OwningSinglyLinkedQueueUtil.this.storeNext(queue, element1, element2);
        }
      };

  public final boolean isEmpty(Q queue) {
    return singlyLinkedQueueUtil.isEmpty(queue);
  }

  public final boolean contains(Q queue, E element) {
    // Identity comparison against the owner stored in the element, which stays correct only
    // because enqueue and dequeue update it. A never-enqueued element depends on what loadOwner
    // returns for it.
    return loadOwner(element) == queue;
  }

  public final void enqueue(Q queue, E element) {
    singlyLinkedQueueUtil.enqueue(queue, element);
    // The owner is set only after enqueueing. Enqueueing an element that is already owned is not
    // checked and would corrupt its links.
    storeOwner(element, queue);
  }

  public final E dequeue(Q queue) {
    // On an empty queue the element is null and storeOwner receives a null element.
    E element = singlyLinkedQueueUtil.dequeue(queue);
    storeOwner(element, null);
    return element;
  }

  /**
   * Loads the queue to which the given element belongs.
   */
  protected abstract Q loadOwner(E element);

  /**
   * Loads the element that comes after the given element in the queue.
   */
  protected abstract E loadNext(Q queue, E element);

  /**
   * Stores the queue to which the given element belongs.
   */
  protected abstract void storeOwner(E element, Q queue);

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
