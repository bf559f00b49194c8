package com.google.tv.libraries.leonardo.impl.collect;

/**
 * An ObjectStack is a simple stack data structure meant for storing
 * and restoring objects of the corresponding type. Stacks are implemented
 * by fixed-size arrays of preallocated items; creating and copying items
 * is implemented by the subclass.
 */
public abstract class ObjectStack<T> {

  private final T top;
  private final T[] array;
  private int size;

  /**
   * Constructs an ObjectStackinstance with the specified capacity. The
   * object state is initialized to the default value.
   *
   * @param capacity size of underyling array as well as maximum stack size
   * @param top reference to top item
   */
  @SuppressWarnings("unchecked")
  public ObjectStack(int capacity, T top) {
    assert capacity >= 0;
    assert top != null;
    this.top = top;
    // Items are preallocated once, so push and pop copy into existing objects and never allocate.
    T[] array = (T[]) new Object[capacity];
    for (int i = 0; i < capacity; i++) {
      array[i] = newItem();
    }
    this.array = array;
  }

  /**
   * Copies the stack's top item and appends it to the stack.
   */
  public final void push() {
    assert size < array.length;
    // Copies the top into the preallocated slot rather than storing a reference, so later top
    // changes don't alter the saved state.
    copyItem(top, array[size++]);
  }

  /**
   * Removes the stack's last item and copies it to the top item.
   */
  public final void pop() {
    assert size > 0;
    // Copies back into the same top object, whose reference never changes.
    copyItem(array[--size], top);
  }

  protected abstract T newItem();
  protected abstract void copyItem(T from, T to);
}
