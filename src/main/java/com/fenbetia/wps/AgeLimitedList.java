/*
 * Keeps Timed items newest first, so age checks can work from either end: additions go to the head
 * and removeOlderThan pops from the tail. Freshness queries compare each item's age with a limit
 * the caller passes, not with the stored maximum.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.Timed;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.util.CollectionUtils;
import com.fenbetia.util.Filter;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

class AgeLimitedList<T extends Timed> implements Iterable<T> {
  private final long              maxAgeMillis;
  private final LinkedList<T>    items;
  
  AgeLimitedList(long maxAgeMillis) {
    this.maxAgeMillis = maxAgeMillis;
    items = new LinkedList<T>();
  }
  
  int size() {
    return items.size();
  }
  
  /**
   * Stops at the first item within the limit, because the tail holds the oldest items; e.g.
   * maxAgeMillis 1000 with tail ages 1500, 1200, 400 removes two and returns 2.
   */
  int removeOlderThan(Timestamp now) {
    int count = 0;
    while (!items.isEmpty() &&
        ((Timed) items.getLast()).getTimestamp().millisUntil(now) > maxAgeMillis ) {
      items.removeLast();
      count++;
    }
    return count;
  }
  
  int countFresh(final Timestamp now, final long limitMillis) {
    int count = 0;
    for (Object item : freshItems(now, limitMillis)) count++;
    return count;
  }
  
  /**
   * Callers must add items in timestamp order; the assert checks that the list stays sorted by
   * Timed.byTimestamp.
   */
  void addItem(T item) {
    items.addFirst(item);
    assert CollectionUtils.isSortedBy(items, Timed.byTimestamp);
  }
  
  void addAll(Collection<? extends T> collection) {
    // Each element goes to the head, so the collection's last element ends up first.
    for (T item : collection) items.addFirst(item);
    assert CollectionUtils.isSortedBy(items, Timed.byTimestamp);
  }
  
  /**
   * Checks only the head, the newest item, and returns null when the list is empty or when even
   * that item is older than limitMillis.
   */
  T findFresh(final Timestamp now, final long limitMillis) {
    T item = first();
    return item == null || item.getTimestamp().millisUntil(now) > limitMillis ? null : item;
  }
  
  void clear() {
    items.clear();
  }
  
  T first() {
    return items.isEmpty() ? null : items.getFirst();
  }
  
  Iterable<T> freshItems(final Timestamp now, final long limitMillis) {
    // An item passes when its age is at most limitMillis, so an age exactly equal to the limit
    // counts as fresh.
    return CollectionUtils.filtered(items, new Filter() {
      @Override public boolean accept(Object o) {
        Timed item = (Timed) o;
        return item.getTimestamp().millisUntil(now) <= limitMillis;
      }
    });
  }

  @SuppressWarnings("unchecked")
  @Override public Iterator<T> iterator() {
    return items.iterator();
  }
}
