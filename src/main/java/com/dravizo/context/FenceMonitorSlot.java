/*
 * A store with two filters: FenceAggregator uses matchesScan for registration and matchesLocation
 * for tracking.
 */
package com.dravizo.context;

abstract class FenceMonitorSlot {
  final ContextStore registry;

  FenceMonitorSlot(ContextStore monitor) {
    this.registry = monitor;
  }

  abstract boolean matchesScan(FilterConfig filterConfig);

  abstract boolean matchesLocation(FilterConfig filterConfig);
}
