/*
 * LRU cache of Integer values whose lookups report a missing or null entry as -1 instead of null.
 */
package com.fenbetia.wps.cache;

import com.fenbetia.wps.LruCache;

public final class OptionalIntValue extends LruCache {
  public OptionalIntValue(int capacity) {
    super(capacity);
  }

  private static Integer nullToMinusOne(Integer value) {
    return value == null ? -1 : value;
  }

  @Override
  public Object get(Object key) {
    return recordLookup(key);
  }

  public Integer recordLookup(Object key) {
    // Calls super.get, because this.get would route back here and recurse.
    return nullToMinusOne((Integer) super.get(key));
  }
}
