/*
 * Holds two values, either possibly null, with value equality: pairs are equal when both elements
 * are equal.
 */
package com.fenbetia.util;

/**
 * Simple pair object.
 */

public class Pair<F, S>
{
  /**
   * Immutable. The first element of the Pair.
   */
  
  public final F first;
  
  /**
   * Immutable. The second element of the Pair.
   */
  
  public final S second;
  
  public Pair(final F f, final S s)
  {
    this.first = f;
    this.second = s;
  }
  
  
  public static <F, S> Pair<F, S> of(final F f, final S s)
  {
    return new Pair<F, S>( f, s );
  }
  
  
  public static <F, S> Pair<F, S> create(final F f, final S s)
  {
    return of( f, s );
  }
  
  
  @Override
  public boolean equals(final Object other)
  {
    if ( this == other ) return true;
    if ( other == null ) return false;
    
    try {
      // A non-Pair argument makes this cast throw, which is caught below and answered with false.
      Pair op = (Pair)other;
      return
        ( this.first == null ? op.first == null : this.first.equals( op.first ) ) &&
        ( this.second == null ? op.second == null : this.second.equals( op.second ) );
    }
    catch ( final ClassCastException e ) {
      return false;
    }
  }
  
  
  @Override
  public int hashCode()
  {
    // Example: first hash 1 and second hash 2 give (629 + 1) * 37 + 2 = 23312; a null element
    // counts as 0, so equal pairs hash alike.
    return ( 17 * 37 + ( first == null ? 0 : first.hashCode() ) ) * 37 + ( second == null ? 0 : second.hashCode() );
  }
  
  
  @Override
  public String toString()
  {
    return "(" + first + "," + second + ")";
  }
}
