package com.fenbetia.util;

/**
 * A pair of values, which are compared in lexicographical order.
 */
public class ComparablePair extends Pair implements Comparable {
  /**
   * Creates a new pair.
   *
   * @param first first value
   * @param second second value
   */
  public ComparablePair(Comparable first, Comparable second) {
    super(first, second);
  }

  /**
   * Creates a new pair.
   *
   * @param a first value
   * @param b second value
   * @return new pair instance
   */
  public static ComparablePair of(Comparable a, Comparable b) {
    return new ComparablePair(a, b);
  }

  /**
   * Treats null as lower than any value; two nulls are equal.
   */
  private static int compareNullable(Comparable a, Comparable b) {
    if (a == b) {
      return 0;
    }
    if (a == null) {
      return -1;
    }
    if (b == null) {
      return 1;
    }
    return a.compareTo(b);
  }

  /**
   * Compares first, then second, so (1, 9) sorts before (2, 0).
   */
  public int compareWith(Pair o) {
    if (this == o) {
      return 0;
    }

    final int firstDiff = compareNullable((Comparable) first, (Comparable) o.first);
    if (firstDiff != 0) {
      return firstDiff;
    }
    final int secondDiff = compareNullable((Comparable) second, (Comparable) o.second);
    if (secondDiff != 0) {
      return secondDiff;
    }
    return 0;
  }

  /**
   * Passing a non-Pair throws ClassCastException.
   */
  public int compareTo(Object o) {
    return compareWith((Pair) o);
  }
}
