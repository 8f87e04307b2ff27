package com.fenbetia.wps;

import com.fenbetia.spi.Timed;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.util.CollectionUtils;
import com.fenbetia.util.Filter;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Items are added at the front and aged out from the back. The asserts check timestamp order after
 * each add.
 */
class AgeLimitedList implements Iterable {
  private final long              maxAgeMillis;
  private final LinkedList       items;
  
  AgeLimitedList(long maxAgeMillis) {
    this.maxAgeMillis = maxAgeMillis;
    items = new LinkedList();
  }
  
  int size() {
    return items.size();
  }
  
  /**
   * Trims only from the back and stops at the first item within maxAgeMillis, so it relies on that
   * order. Returns how many items were removed.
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
  
  void addItem(Timed item) {
    items.addFirst(item);
    assert CollectionUtils.isSortedBy(items, Timed.byTimestamp);
  }
  
  void addAll(Collection collection) {
    // Each element goes to the front, so the collection must arrive in ascending time order to
    // keep the newest item first.
    for (Object item : collection) items.addFirst(item);
    assert CollectionUtils.isSortedBy(items, Timed.byTimestamp);
  }
  
  Timed findFresh(final Timestamp now, final long limitMillis) {
    // Checks only the front item. Returns null when the list is empty or that item is older than
    // limitMillis.
    Timed item = first();
    return item == null || item.getTimestamp().millisUntil(now) > limitMillis ? null : item;
  }
  
  void clear() {
    items.clear();
  }
  
  Timed first() {
    return items.isEmpty() ? null : (Timed) items.getFirst();
  }
  
  /**
   * Lazy view that is filtered on each iteration. Items exactly limitMillis old count as fresh.
   */
  Iterable freshItems(final Timestamp now, final long limitMillis) {
    return CollectionUtils.filtered(items, new Filter() {
      @Override public boolean accept(Object o) {
        Timed item = (Timed) o;
        return item.getTimestamp().millisUntil(now) <= limitMillis;
      }
    });
  }

  @SuppressWarnings("unchecked")
  @Override public Iterator iterator() {
    return items.iterator();
  }
}
