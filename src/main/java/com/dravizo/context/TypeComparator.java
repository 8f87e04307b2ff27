/*
 * Orders FilterConfigs by the name ContextUtils.eventTypeName gives their event type; equal names
 * compare as 0, keeping their relative order in a stable sort.
 */
package com.dravizo.context;

import java.util.Comparator;

final class TypeComparator implements Comparator {
  public final int compareByType(FilterConfig lhs, FilterConfig rhs) {
    return ContextUtils.eventTypeName(lhs.eventType).compareTo(
        ContextUtils.eventTypeName(rhs.eventType));
  }

  @Override
  public final  int compare(Object x0, Object x1) {
    return compareByType((FilterConfig) x0, (FilterConfig) x1);
  }
}
