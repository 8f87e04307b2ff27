package com.fenbetia.util;

/**
 * Short-circuits: second is not consulted when first rejects.
 */
public class AndPredicate implements Filter {
  /**
   * Creates a new And predicate.
   *
   * @param a first predicate to apply
   * @param b second predicate to apply
   * @return new predicate
   */
  public static AndPredicate of(Filter a, Filter b) {
    return new AndPredicate(a, b);
  }

  AndPredicate(Filter a, Filter b) {
    first = a;
    second = b;
  }

  public boolean accept(Object o) {
    return first.accept(o) && second.accept(o);
  }

  private final Filter first;
  private final Filter second;
}
