package com.valronix.util.data.cache;

/**
 * A cache of values by key.
 */
public interface ICache<K, V> {
  /** The value stored under {@code key}, or null when there is none. */
  V retrieve(K key);

  /** Stores {@code value} under {@code key}; returns whether it was stored. */
  boolean store(K key, V value);

  /** A string that names this cache and its settings. */
  String toSpecifier();
}
