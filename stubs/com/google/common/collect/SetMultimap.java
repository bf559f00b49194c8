package com.google.common.collect;

/**
 * Stub.
 */
public interface SetMultimap<K, V> extends Multimap<K, V> {
}
