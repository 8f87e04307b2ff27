/*
 * Keeps a list of values per key, creating an empty ArrayList the first time a key gains values;
 * addAllFrom merges another map of lists key by key, appending to any existing list.
 */
package com.fenbetia.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map from keys to lists of values.
 */

public class ListMultiMap<K, V>
  extends HashMap<K, List<V>>
{
  
  private List<V> listFor(final K key)
  {
    // Never returns null, and the new list is stored before return, so additions land in the map.
    List<V> list = get( key );
    
    if ( list == null )
    {
      list = new ArrayList<V>();
      put( key, list );
    }
    
    return list;
  }
  
  public void addValue(final K key, final V value)
  {
    listFor( key ).add( value );
  }
  
  
  public void addAllValues(final K key, final List<? extends V> values)
  {
    listFor( key ).addAll( values );
  }
  
  @SuppressWarnings("unchecked")
  public void addAllFrom(final Map from)
  {
    for ( Map.Entry<K, List<V>> entry : (Set<Map.Entry<K, List<V>>>)from.entrySet() )
    {
      addAllValues( entry.getKey(), entry.getValue() );
    }
  }
}
