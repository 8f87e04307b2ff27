package com.fenbetia.util;

/**
 * A predicate over objects.
 * 
 */
public interface Filter<T>
{
  /**
   * Whether the given object should be accepted according to the filtering predicate.
   * 
   * @param o - The item to test the predicate
   * @return true if it was accepted, otherwise false
   */
  public boolean accept(final T o);
}
