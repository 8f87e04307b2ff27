/*
 * A TimedCache that purges entries older than maxAge milliseconds before every get and put, so a
 * read never returns an entry past that age. get and the two-argument put use the current time,
 * while getFresh and the three-argument put take it from the caller.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.Timestamp;

// same as TimedCache, but automatically removes entries older than maxAge
public class MaxAgeTimedCache extends TimedCache {
  
  private final long              maxAge;           // oldest data to keep in ms

  public MaxAgeTimedCache(long maxAge) {
    this.maxAge = maxAge;
  }
  
  public MaxAgeTimedCache(long maxAge, int capacity) {
    super(capacity);
    this.maxAge = maxAge;
  }
  
  @Override public Object get(Object key) {
    return getFresh(key, Timestamp.obtain());
  }
  
  public Object getFresh(Object key, Timestamp now) {    
    evictExpired(now);
    return super.get(key);
  }
  
  @Override public Object put(Object key, Object value) {
    return put(key, value, Timestamp.obtain());
  }
  
  @Override public Object put(Object key, Object value, Timestamp now) {
    evictExpired(now);
    return super.put(key, value, now); 
  }
  
  public void evictExpired(Timestamp now) {
    removeExpired(maxAge, now);
  }
}
