package com.fenbetia.util;

import java.util.Comparator;

/**
 * An alternative way to define a comparator, for cases where the natural order of some key determines the natural
 * order of each value.
 */
public abstract class KeyComparator implements Comparator {
  /**
   * Must give a non-null key for every compared value; compare calls compareTo on xKey.
   */
  public abstract Comparable keyOf(Object x);

  public int compare(Object x, Object y) {
    final Comparable xKey = keyOf(x);
    final Comparable yKey = keyOf(y);
    return xKey.compareTo(yKey);
  }
}
