/*
 * A detached key and value handed out by TimedCacheIterator; setValue changes only this object,
 * not the cached pair.
 */
package com.fenbetia.wps;

import java.util.Map;

class TimedCacheEntry implements Map.Entry {
  
  private final Object            key;
  private Object                  value;
  
  TimedCacheEntry(TimedCacheIterator owner,
                  Object key,
                  Object value)
  {
    this.key      = key;
    this.value    = value;
  }
  
  
  @Override public Object getKey() {
    return key;
  }
  
  @Override public Object getValue() {
    return value;
  }

  @Override public Object setValue(Object value) {
    Object oldValue = this.value;
    this.value = value;
    return oldValue;
  }
  
  
}
