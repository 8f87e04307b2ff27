package com.dravizo.context;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Fence and venue collections. The no-argument form starts with two empty, mutable ArrayLists. The
 * other form keeps the collections it is given.
 */
class FenceCollections {
  final Collection fences;
  final Collection venues;

  FenceCollections() {
    fences = new ArrayList();
    venues = new ArrayList();
  }

  FenceCollections(Collection fences, Collection venues) {
    this.fences = fences;
    this.venues = venues;
  }
}
