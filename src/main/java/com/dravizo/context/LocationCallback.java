/*
 * Bridges location events to the drive-in filter by posting a LocationTask on the filter's
 * scheduler; the event source is ignored, and onLocation reads the provider directly.
 */
package com.dravizo.context;

import com.fenbetia.util.EventSink;
import com.fenbetia.util.EventSource;

class LocationCallback implements EventSink {
  final DriveInMotionFilter filter;

  LocationCallback(final DriveInMotionFilter filter) {
    this.filter = filter;
  }

  @Override
  public void offer(EventSource source) {
    final Runnable task = new LocationTask(this);
    this.filter.context.scheduler.postNamed("onDriveInLocation", task);
  }
}
