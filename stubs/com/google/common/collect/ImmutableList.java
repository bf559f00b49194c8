/*
 * Stand-in for Guava's ImmutableList (Guava is the maker's library): of, copyOf and a builder,
 * over an unmodifiable list that refuses null elements.
 */
package com.google.common.collect;

import com.google.common.base.Preconditions;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Copies its source into a null-checked array that of, copyOf and the builder all build through,
 * and that get and size read.
 */
public final class ImmutableList<E> extends AbstractList<E> {
  private final Object[] elements;

  private ImmutableList(Collection<?> source) {
    elements = source.toArray();
    for (Object element : elements) {
      Preconditions.checkNotNull(element);
    }
  }

  @SafeVarargs
  public static <E> ImmutableList<E> of(E... elements) {
    return new ImmutableList<E>(Arrays.asList(elements));
  }

  public static <E> ImmutableList<E> copyOf(E[] elements) {
    return new ImmutableList<E>(Arrays.asList(elements));
  }

  public static <E> Builder<E> builder() {
    return new Builder<E>();
  }

  @Override
  @SuppressWarnings("unchecked")
  public E get(int index) {
    return (E) elements[index];
  }

  @Override
  public int size() {
    return elements.length;
  }

  public static final class Builder<E> {
    private final List<E> elements = new ArrayList<E>();

    public Builder<E> add(E element) {
      elements.add(Preconditions.checkNotNull(element));
      return this;
    }

    public ImmutableList<E> build() {
      return new ImmutableList<E>(elements);
    }
  }
}
