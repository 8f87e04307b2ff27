/*
 * Walks an inner iterator lazily, holding at most one accepted element ahead: hasNext pulls and
 * tests elements until one passes, and next hands that element out and clears the slot.
 */
package com.fenbetia.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator that filters objects from another Iterator.
 */

public final class FilteredIterator
  implements Iterator
{
  final FilteredIterable owner;
  
  private final Filter   predicate;
  private final Iterator inner;
  /**
   * found is true exactly while pending holds an accepted element not yet returned, so repeated
   * hasNext calls consume nothing more from inner.
   */
  private boolean        found;
  private Object         pending;
  
  public FilteredIterator(final FilteredIterable owner, final Iterator inner,
                          final Filter predicate)
  {
    this.owner = owner;
    this.inner = inner;
    this.predicate = predicate;
    this.found = false;
  }
  
  /**
   * {@inheritDoc}
   */
  
  @Override
  public boolean hasNext()
  {
    while (!found) {
      if (!inner.hasNext()) break;
      
      pending = inner.next();
      
      if ( predicate.accept( pending ) ) {
        found = true;
        return true;
      }
    }
    
    return found;
  }
  
  /**
   * {@inheritDoc}
   */
  
  @Override
  public Object next()
  {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    
    final Object value = pending;
    
    pending = null;
    // Resetting found makes the next hasNext pull and test a new element.
    found = false;
    
    return value;
  }
  
  /**
   * {@inheritDoc}
   */
  
  @Override
  public void remove()
  {
    throw new UnsupportedOperationException();
  }
}
