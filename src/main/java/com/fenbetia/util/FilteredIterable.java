/*
 * Wraps an Iterable so that iterating it yields only the source elements the filter accepts, each
 * iterator() call starting a fresh pass.
 */
package com.fenbetia.util;

import java.util.Iterator;

/**
 * Iterable that filters the objects from another Iterable.
 */

class FilteredIterable
  implements Iterable
{
  private final Iterable source;
  private final Filter   filter;
  
  FilteredIterable(final Iterable source, final Filter filter)
  {
    this.source = source;
    this.filter = filter;
  }
  
  /**
   * {@inheritDoc}
   */
  
  @Override
  @SuppressWarnings("unchecked")
  public Iterator iterator()
  {
    // Each call asks the source for a new iterator, so passes are independent.
    return new FilteredIterator(this, source.iterator(), filter);
  }
}
