package com.fenbetia.util;

/**
 * @see CollectionUtils#walkMerge for description.
 */
public interface MergeVisitor {
  /**
   * i indexes the left list and j the right list; when one list is exhausted, its index equals its
   * size.
   */
  void onBoth(int i, int j);

  void onLeftOnly(int i, int j);

  void onRightOnly(int i, int j);
}
