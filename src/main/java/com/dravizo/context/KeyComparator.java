/*
 * Orders Map entries by their String keys in natural order; a key of any other type fails with
 * ClassCastException.
 */
package com.dravizo.context;

import java.util.Comparator;
import java.util.Map.Entry;

final class KeyComparator implements Comparator {
  public final int compareByKey(Entry lhs, Entry rhs) {
    return ((String) lhs.getKey()).compareTo((String) rhs.getKey());
  }

  @Override
  public final  int compare(Object x0, Object x1) {
    return compareByKey((Entry) x0, (Entry) x1);
  }
}
