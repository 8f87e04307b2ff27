package com.fenbetia.util;

import com.fenbetia.util.CollectionUtils.MergeVisitor;

/**
 * Counts positions walkMerge reports only in the first list, for countOnlyInFirst.
 */
class CountRemovals implements MergeVisitor {
  public int removals = 0;

  public void onBoth(int i, int j) {
    // skip
  }

  public void onLeftOnly(int i, int j) {
    removals += 1;
  }

  public void onRightOnly(int i, int j) {
    // skip
  }
}
