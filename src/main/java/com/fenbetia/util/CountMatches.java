/*
 * A MergeVisitor that counts positions walkMerge reports as present in both lists.
 */
package com.fenbetia.util;

import com.fenbetia.util.CollectionUtils.MergeVisitor;

class CountMatches implements MergeVisitor {
  public int matches = 0;

  public void onBoth(int i, int j) {
    matches += 1;
  }

  public void onLeftOnly(int i, int j) {
    // skip
  }

  public void onRightOnly(int i, int j) {
    // skip
  }
}
