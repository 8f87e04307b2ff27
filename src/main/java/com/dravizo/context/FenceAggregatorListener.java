/*
 * Adapter that FenceAggregator registers on each slot registry, turning a slot's added call into
 * onEnter and its updated call into onExit on the aggregator.
 */
package com.dravizo.context;

import com.fenbetia.spi.Timestamp;

import java.util.Map;

class FenceAggregatorListener implements ContextListener {
  final FenceAggregator aggregator;

  FenceAggregatorListener(FenceAggregator monitor) {
    this.aggregator = monitor;
  }

  @Override
  public void onContextAdded(FenceKey fenceKey, Timestamp timestamp, Map metadata) {
    this.aggregator.onEnter(fenceKey, timestamp, metadata);
  }

  @Override
  public void onContextUpdated(FenceKey fenceKey, Timestamp timestamp, Map metadata) {
    this.aggregator.onExit(fenceKey, timestamp, metadata);
  }
}
