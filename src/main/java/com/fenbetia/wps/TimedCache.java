/*
 * Wraps an LruCache, storing each value as a Pair of value and timestamp and unwrapping it on the
 * way out. removeExpired walks the entries and drops those whose age exceeds the limit, and
 * iteration yields entries with the timestamp stripped.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.util.Pair;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

@SuppressWarnings({"rawtypes", "unchecked"})
public class TimedCache implements Iterable {
  private final LruCache cache;
  
  public TimedCache() {
    cache = new LruCache();
  }
  
  public TimedCache(int capacity) {
    cache = new LruCache(capacity);
  }
  
  private static Object unwrap(Pair p) {
    return p == null ? null : p.first;
  }
  
  public Object get(Object key) {
    return unwrap((Pair) cache.get(key));
  }
  
  public Object put(Object key, Object value) {
    return put(key, value, Timestamp.obtain());
  }

  public Object put(Object key, Object value, Timestamp timestamp) {
    Objects.requireNonNull(value, "value must not be null");
    // Returns the previous value for the key, or null; a null value is rejected before the pair is
    // built.
    return unwrap((Pair) cache.put(key, Pair.of(value, timestamp)));
  }
  
  public void removeExpired(long limitMillis, Timestamp now) {
    Iterator i = cache.iterator();
    while (i.hasNext()) {
      Map.Entry entry = (Map.Entry) i.next();
      Timestamp timestamp = (Timestamp) ((Pair) entry.getValue()).second;
      if (timestamp.millisUntil(now) > limitMillis)
        i.remove();
    }
  }
  
  public Timestamp getTimestamp(Object key) {
    // For an absent key, cache.get returns null and reading second throws NullPointerException;
    // the lookup also counts as a recent use.
    return (Timestamp) ((Pair) cache.get(key)).second;
  }
  
  public void remove(Object key) {
    cache.touch(key);
  }
  
  @Override public Iterator iterator() {
    return new TimedCacheIterator(this, cache.iterator());
  }
}
