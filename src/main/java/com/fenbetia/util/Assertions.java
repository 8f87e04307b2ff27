package com.fenbetia.util;

/**
 * isEnabled always returns false here, so requireEnabled always throws IllegalStateException.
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
    return !assertionsOff;
  }

  private static final boolean assertionsOff = true;
}
