package com.dravizo.context;

import com.fenbetia.spi.Timestamp;

import java.util.Map;

/**
 * A simple state holder for a delayed filter.
 */
class FilterState {
  final ContextRequest filter;

  final Map params;

  /**
   * Holds a Timestamp, not a LocationFix, despite the field's name.
   */
  final Timestamp location;

  FilterState(final ContextRequest filter, final Map params, final Timestamp location) {
    this.filter = filter;
    this.params = params;
    this.location = location;
  }
}
