package com.google.tv.libraries.leonardo.impl.collect;

/**
 * A BooleanStack is a simple stack data structure meant for storing
 * and restoring values of the corresponding type. Stacks are implemented
 * by fixed-size arrays; access to the top item is implemented by the
 * subclass.
 */
public abstract class BooleanStack {

  private final boolean[] array;
  private int size;

  /**
   * Constructs a BooeanStack instance with the specified capacity. The
   * object state is initialized to the default value.
   *
   * @param capacity size of underyling array as well as maximum stack size
   */
  public BooleanStack(int capacity) {
    // Capacity is the maximum push depth; zero allows no push.
    assert capacity >= 0;
    this.array = new boolean[capacity];
    this.size = 0;
  }

  /**
   * Copies the stack's top item and appends it to the stack.
   */
  public final void push() {
    // Saves the current top value, e.g. size 2 stores into array[2] and becomes 3.
    assert size < array.length;
    array[size++] = top();
  }

  /**
   * Removes the stack's last item and replaces the top item by it.
   */
  public final void pop() {
    // Restores the most recently saved value into the top.
    assert size > 0;
    setTop(array[--size]);
  }

  protected abstract boolean top();
  protected abstract void setTop(boolean value);
}
