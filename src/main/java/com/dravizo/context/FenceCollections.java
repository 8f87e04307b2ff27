package com.dravizo.context;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A page of history: the visit history entries and the fence history. The no-argument form starts
 * with two empty, mutable ArrayLists. The other form keeps the collections it is given.
 */
class FenceCollections {
  final Collection historyEntries;
  final Collection fenceHistory;

  FenceCollections() {
    historyEntries = new ArrayList();
    fenceHistory = new ArrayList();
  }

  FenceCollections(Collection historyEntries, Collection fenceHistory) {
    this.historyEntries = historyEntries;
    this.fenceHistory = fenceHistory;
  }
}
