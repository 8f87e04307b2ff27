package com.fenbetia.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map from keys to lists of values.
 */

public class ListMultiMap
  extends HashMap
{
  
  /**
   * The first use of a key stores an empty list, so even adding an empty list leaves the key
   * mapped.
   */
  private List listFor(final Object key)
  {
    List list = (List)get( key );
    
    if ( list == null )
    {
      list = new ArrayList();
      put( key, list );
    }
    
    return list;
  }
  
  public void addValue(final Object key, final Object value)
  {
    listFor( key ).add( value );
  }
  
  
  public void addAllValues(final Object key, final List values)
  {
    listFor( key ).addAll( values );
  }
  
  @SuppressWarnings("unchecked")
  public void addAllFrom(final Map from)
  {
    for ( Map.Entry<Object, List> entry : (Set<Map.Entry<Object, List>>)from.entrySet() )
    {
      // Values are copied into this map's own lists; lists from the other map are never stored
      // here.
      addAllValues( entry.getKey(), entry.getValue() );
    }
  }
}
