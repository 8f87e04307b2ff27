package com.fenbetia.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Utility functions related to primitive methods.
 */

public final class MathUtil
{
  private MathUtil()
  {
  }
  
  /**
   * Computes the centroid or mean value of two numbers.
   * <p>
   * 
   * @param a
   *          one number
   * @param b
   *          another number
   * @return the average
   */

  public static double average(double a, double b)
  {
    return (a + b) / 2;
  }
  
  
  /**
   * Computes the sum of a collection of {@link Number} objects, with a <code>double</code>.
   */
  
  public static double sum( final Collection values )
  {
    // An empty collection sums to 0; every element must be a Number.
    double sum = 0;
    
    for ( Number val : (Collection<Number>)values )
    {
      sum += val.doubleValue();
    }
    
    return sum;
  }
  
  
  /**
   * Ensures that a value is within the allowable bounds.
   * 
   * @param x
   *          the value to test
   * @param min
   *          the lowest acceptable value
   * @param max
   *          the highest acceptable value
   * @return x if min &lt;= x &lt;= max; max if x &gt; max; min if x &lt; min
   */

  public static double clamp(double x, double min, double max)
  {
    assert min <= max;
    // A NaN x passes through both Math.min and Math.max and comes back as NaN.
    return Math.max(min, Math.min(x, max));
  }

  /**
   * Ensures that a value is within the allowable bounds.
   * <p>
   * 
   * @param x
   *          the value to test
   * @param bounds
   *          the lowest and highest allowable values
   * @return x if bounds[0] &le; x &le; bounds[1]; bounds[1] if x &gt; bounds[1]; bounds[0] if
   *         x &lt; bounds[0]
   */

  public static double clamp(double x, double[] bounds)
  {
    assert bounds.length == 2;
    return clamp(x, bounds[0], bounds[1]);
  }

  /**
   * Calculates the median of a list of numbers. The list is sorted in place. For an even number
   * of elements, the average of the two middle elements is returned.
   * 
   * @param nums
   *          the list of numbers
   * @return the median
   */

  public static double median(List nums)
  {
    int size = nums.size();
    assert nums.size() > 0;

    // Sorts the caller's list in place, and its elements must be Doubles.
    Collections.sort(nums);

    // (size - 1) / 2 is the lower middle: size 5 uses index 2, and size 4 averages indexes 1 and
    // 2.
    double lower = (Double)nums.get((size - 1) / 2);
    if (size % 2 == 1)
    {
      return lower;
    }

    return average(lower, ((Double)nums.get(size / 2)).doubleValue());
  }

  /**
   * Ensures that a value is within the allowable bounds.
   * <p>
   * 
   * @param x
   *          the value to test
   * @param min
   *          the lowest acceptable value
   * @param max
   *          the highest acceptable value
   * @return x if min <= x <= max, max if x > max, min if x < min
   */

  public static float clamp(float x, float min, float max)
  {
    assert min <= max;
    return Math.max(min, Math.min(x, max));
  }

  /**
   * Computes ceiling(log 2(x)).
   * 
   * @param integer
   *          an integer
   * 
   * @return ceiling(log 2(x)) (that is, the minimum integer <code>n</code> such that 2
   *         <sup>n</sup> &gt;= x), or if x &le; 0, then 0.
   */

  public static int ceilLog2(final int integer)
  {
    // Example: x = 5 gives 32 - 29 = 3, x = 8 gives 3, and x = 1 gives 32 - 32 = 0.
    return integer <= 0 ? 0 : (1 << 5) - Integer.numberOfLeadingZeros(integer - 1);
  }

  /**
   * Computes ceiling(dividend / divisor) for non-negative integers.
   * 
   */

  public static int ceilDiv(final int dividend, final int divisor)
  {
    if (dividend < 0 || divisor < 0)
      throw new IllegalArgumentException("dividend and divisor must each "
                                         + "be greater than or equal to zero");
    // Example: 7 and 2 give 8 / 2 = 4. A divisor of 0 throws ArithmeticException from the integer
    // division.
    return (dividend + divisor - 1) / divisor;
  }

  /**
   * Ensures that a value is within the allowable bounds.
   * <p>
   * 
   * @param x
   *          the value to test
   * @param min
   *          the lowest acceptable value
   * @param max
   *          the highest acceptable value
   * @return x if min &le; x &le; max; max if x &gt; max; min if x &lt; min
   */

  public static int clamp(final int x, final int min, final int max)
  {
    assert min <= max;
    return Math.max(min, Math.min(x, max));
  }
  
  /**
   * Ensures that a value is within the allowable bounds.
   * 
   * @param x
   *          the value to test
   * @param min
   *          the lowest acceptable value
   * @param max
   *          the highest acceptable value
   * @return x if min &le; x &le; max; max if x &gt; max; min if x &lt; min
   */
  
  public static long clamp(final long x, final long min, final long max)
  {
    assert min <= max;
    return Math.max(min, Math.min(x, max));
  }
  
  
  /**
   * Computes a weighted mean.
   * 
   * @param values
   *          the values to weight
   * @param weights
   *          the weights for the values, which should be in the same order as the values
   * @return a weighted mean, or null if the sum of the weights is <code>0.0</code>.
   */
  
  public static Double weightedMean(Collection values, Collection weights)
  {
    double total = 0.0;
    Iterator weights_iterator = weights.iterator();
    
    for (Number value : (Collection<Number>) values)
    {
      assert weights_iterator.hasNext();
      // Weights are consumed in step with the values, so both collections must iterate in matching
      // order.
      total += value.doubleValue() * ( (Number) weights_iterator.next() ).doubleValue();
    }
    
    double weight_sum = sum(weights);
    // A zero weight sum returns null instead of dividing by zero.
    return weight_sum == 0 ? null : total / weight_sum;
  }
  
  /**
   * Computes the mean of a set of values.
   * 
   * @param values
   *          the values
   * 
   * @return the mean, as a <code>double</code>
   */
  
  public static double mean( final Collection values )
  {
    // An empty collection gives 0.0 / 0, which is NaN rather than an exception.
    return sum( values ) / values.size();
  }
  
  
  /**
   * Returns the value if it is within the allowable bounds, otherwise the lowest acceptable
   * value.
   * <p>
   * 
   * @param x
   *          the value to test
   * @param min
   *          the lowest acceptable value
   * @param max
   *          the highest acceptable value
   * @return x if min <= x <= max, otherwise min
   */

  public static int constrain(int x, int min, int max)
  {
    assert min <= max;
    // Out-of-range values go to min, not the nearest bound: constrain(15, 0, 10) is 0 where clamp
    // gives 10.
    return (min <= x && x <= max) ? x : min;
  }

  /**
   * Determines whether two <code>float</code>s are close enough to being equal.
   * 
   * @param a - Any float
   * @param b - Any float
   * @param tol - The tolerance 
   * 
   * @return Whether the absolute difference between a and b is less than the tolerance
   */
  
  public static boolean nearlyEqual(final float a, final float b, final float tol) {
    // The equality test covers equal infinities, whose difference is NaN and would fail the
    // tolerance test.
    return a == b || Math.abs(a - b) < tol;
  }
  
  /**
   * Computes the population variance of a set of values using Welford's online algorithm.
   * 
   * @param values
   *           The set of values
   * 
   * @return The variance, or null if there are no values.
   */
  
  public static Double variance(Collection values)
  {
    if (values.size() == 0)
      return null;
    
    long count = 0;
    double mean = 0, M2 = 0;
    
    // Mean and M2 are updated in one pass. For 2 and 4, the mean goes 2 then 3 and M2 goes 0 then
    // 2, so the variance is 2 / 2 = 1.
    for (Number num : (Collection<Number>)values) {
      double delta, x = num.doubleValue();
      
      count++;
      delta = x - mean;
      mean += delta / count;
      M2 += delta * (x - mean);
    }
    
    return Double.valueOf(M2 / count);
  }
}
