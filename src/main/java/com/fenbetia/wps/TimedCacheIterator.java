/*
 * Wraps the LruCache entry iterator so each entry shows the stored value without its timestamp;
 * remove deletes the current entry from the underlying cache.
 */
package com.fenbetia.wps;

import com.fenbetia.util.Pair;

import java.util.Iterator;
import java.util.Map;

class TimedCacheIterator implements Iterator {
  private final Iterator          entries;
  
  TimedCacheIterator(TimedCache owner, Iterator entries) {
    this.entries = entries;
  }
  
  
  @SuppressWarnings("unchecked")
  public Map.Entry nextEntry() {
    // Builds a new entry from the key and the pair's first element on each call.
    Map.Entry entry = (Map.Entry) entries.next();
    return new TimedCacheEntry(this,
                               entry.getKey(),
                               ((Pair) entry.getValue()).first);
  }
  
  @Override public boolean hasNext() {
    return entries.hasNext();
  }
  
  @Override public Object next() {
    return nextEntry();
  }
  
  @Override public void remove() {
    entries.remove();
  }
}
