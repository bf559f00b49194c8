package com.google.tv.libraries.leonardo.impl.collect;

/**
 * A ReferenceStack is a simple stack data structure meant for storing
 * and restoring references of the corresponding type.
 */
public abstract class ReferenceStack<T> {

  private final T[] array;
  private int size;

  /**
   * Constructs a ReferenceStack instance with the specified capacity. The
   * object state is initialized to the default value.
   *
   * @param capacity size of underyling array as well as maximum stack size
   */
  @SuppressWarnings("unchecked")
  public ReferenceStack(int capacity) {
    assert capacity >= 0;
    this.array = (T[]) new Object[capacity];
    this.size = 0;
  }

  /**
   * Copies the stack's top item referenec and appends it to the stack.
   */
  public final void push() {
    assert size < array.length;
    // Stores the reference itself, so mutating the referenced object changes the saved entry too.
    array[size++] = topItem();
  }

  /**
   * Removes the stack's last item reference and replaces the top item by it.
   */
  public final void pop() {
    assert size > 0;
    setTopItem(array[--size]);
    // Clears the slot so the popped reference is not kept alive by the stack.
    array[size] = null;
  }

  protected abstract T topItem();
  protected abstract void setTopItem(T item);
}
