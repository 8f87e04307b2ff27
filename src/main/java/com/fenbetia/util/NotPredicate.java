package com.fenbetia.util;

/**
 * Inverts inner's answer for each object, so accept is true exactly when inner rejects.
 */
public class NotPredicate implements Filter {
  /**
   * Creates a new Not predicate.
   *
   * @param filter predicate to negate the result
   * @return new predicate
   */
  public static NotPredicate of(Filter filter) {
    return new NotPredicate(filter);
  }

  NotPredicate(Filter f) {
    inner = f;
  }

  public boolean accept(Object o) {
    return !inner.accept(o);
  }

  private final Filter inner;
}
