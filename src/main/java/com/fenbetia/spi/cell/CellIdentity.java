/*
 * Base ordering for towers: compareWith returns -1 for null, orders different subclasses by class
 * name, and gives 0 within one class so that subclasses can add their own fields; equals and
 * compareTo both use it.
 */
package com.fenbetia.spi.cell;

/**
 * Represents a single tower
 * 
 */
public abstract class CellIdentity implements Comparable {
  
  public abstract boolean isValid();
  
  @Override
  public Object clone() {
    return copy();
  }
  
  public abstract CellIdentity copy();
  
  @Override
  public int compareTo(Object another) {
    return compareWith((CellIdentity) another);
  }
  
  public int compareWith(CellIdentity another) {
    if (another == null) {
      return -1;
    } else if (!getClass().equals(another.getClass())) {
      return getClass().getName().compareTo((another.getClass().getName()));
    }
    return 0;
  }
  
  @Override
  public boolean equals(Object another) {
    boolean eq = false;
    try {
      // An argument that is not a CellIdentity fails the cast, which leaves eq false.
      eq = compareWith((CellIdentity) another) == 0;
    } catch (ClassCastException muted) {
    }
    return eq;
  }
}
