package com.google.common.collect;

/**
 * Stub.
 */
public interface SetMultimap extends Multimap {
}
