package com.fenbetia.util;

/**
 * Follows the JVM's assertion switch (-ea) for this package.
 */
public abstract class Assertions {
  /**
   * Checks is assertions are enabled and, if not, throws exception.
   */
  public static void requireEnabled() {
    if (!isEnabled()) {
      throw new IllegalStateException("attempted to use debug-mode function without assert enabled");
    }
  }

  public static boolean isEnabled() {
    return Assertions.class.desiredAssertionStatus();
  }
}
