/*
 * Stand-in for Guava's ImmutableSet (Guava is the maker's library): of and copyOf, over an
 * unmodifiable set that keeps the first-seen order and refuses null elements.
 */
package com.google.common.collect;

import com.google.common.base.Preconditions;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ImmutableSet<E> extends AbstractSet<E> {
  private final Set<E> elements;

  private ImmutableSet(Collection<? extends E> source) {
    Set<E> set = new LinkedHashSet<E>();
    for (E element : source) {
      set.add(Preconditions.checkNotNull(element));
    }
    elements = Collections.unmodifiableSet(set);
  }

  @SafeVarargs
  public static <E> ImmutableSet<E> of(E... elements) {
    return new ImmutableSet<E>(Arrays.asList(elements));
  }

  public static <E> ImmutableSet<E> copyOf(E[] elements) {
    return new ImmutableSet<E>(Arrays.asList(elements));
  }

  public static <E> ImmutableSet<E> copyOf(Collection<? extends E> elements) {
    return new ImmutableSet<E>(elements);
  }

  @Override
  public Iterator<E> iterator() {
    return elements.iterator();
  }

  @Override
  public int size() {
    return elements.size();
  }
}
