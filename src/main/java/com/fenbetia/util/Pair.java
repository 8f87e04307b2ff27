package com.fenbetia.util;

/**
 * Simple pair object.
 */

public class Pair
{
  /**
   * Immutable. The first element of the Pair.
   */
  
  public final Object first;
  
  /**
   * Immutable. The second element of the Pair.
   */
  
  public final Object second;
  
  public Pair(final Object f, final Object s)
  {
    this.first = f;
    this.second = s;
  }
  
  
  public static Pair of(final Object f, final Object s)
  {
    return new Pair( f, s );
  }
  
  
  @Override
  public boolean equals(final Object other)
  {
    if ( this == other ) return true;
    if ( other == null ) return false;
    
    try {
      // For a non-Pair the cast throws and false is returned. A Pair subclass is compared by its
      // two fields alone.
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
    // Uses the same null handling as equals, so equal pairs hash equally; (null, null) gives 17 *
    // 37 * 37 = 23273.
    return ( 17 * 37 + ( first == null ? 0 : first.hashCode() ) ) * 37 + ( second == null ? 0 : second.hashCode() );
  }
  
  
  @Override
  public String toString()
  {
    return "(" + first + "," + second + ")";
  }
}
