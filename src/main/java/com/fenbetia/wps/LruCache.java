/*
 * A bounded map that evicts the least recently used entry, with optional hit-rate logging. The
 * LinkedHashMap runs in access order, so get and touch move a key to the most recent end, and a
 * put past capacity drops the eldest; e.g. capacity 2: put a, put b, get a, put c evicts b.
 */
package com.fenbetia.wps;

import com.fenbetia.config.Tunables;
import com.fenbetia.spi.report.Logger;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

@SuppressWarnings({"rawtypes", "unchecked"})
public class LruCache implements Iterable {
  
  private final Logger            log = Logger.getLogger(getClass());
  
  private final Map               entries;
  private int                     capacity;
  private int                     lookups, hits;
  
  public LruCache() {
    this(60);
  }
  
  public LruCache(int capacity) {
    this.capacity = capacity;
    // true selects access order; removeEldestEntry runs after each insertion.
    entries = new LinkedHashMap(capacity, 0.75f, true) {        
      @Override protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > capacity;
      }
    };
    assert entries.size() <= capacity;
    hasCount();
  }
  
  private void hasCount() {
    lookups = hits = 0;
  }
  
  // Counts lookups only when debug logging is on; a null result counts as a miss.
  private void recordLookup(Object o) {
    if (!log.isDebugEnabled()) return;
    boolean hit = o != null;
    lookups++;
    if (hit) hits++;
    
    if (log.isDebugEnabled() && Tunables.logInternal)
      log.debug(String.format("cache %s (hit rate: %d/%d, %.2f%%)",
          hit ? "hit" : "miss", hits, lookups, hits * 100.0 / lookups));
  }
  
  public int size() {
    return entries.size();
  }
  
  public Object get(Object key) {
    Object result = entries.get(key);
    recordLookup(result);
    return result;
  }
  
  public Object put(Object key, Object value) {
    Objects.requireNonNull(key, "key must not be null");
    Objects.requireNonNull(value, "value must not be null");
    // A capacity of zero or less stores nothing and returns null.
    return capacity > 0 ? entries.put(key, value) : null;
  }
  
  public int capacity() {
    return capacity;
  }
  
  public void touch(Object key) {
    entries.get(key);
  }
  
  @Override public Iterator iterator() {
    // Entries come out least recently used first; removing through this iterator deletes from the
    // cache.
    return entries.entrySet().iterator();
  }
}
