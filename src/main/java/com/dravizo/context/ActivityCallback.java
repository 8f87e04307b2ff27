/*
 * Bridges activity-recognition events to the drive-in filter by posting a fresh ActivityTask to
 * the filter's scheduler, so that activity handling runs there.
 */
package com.dravizo.context;

import com.fenbetia.util.EventSink;
import com.fenbetia.util.EventSource;

class ActivityCallback implements EventSink {
  final DriveInMotionFilter filter;

  ActivityCallback(final DriveInMotionFilter filter) {
    this.filter = filter;
  }

  @Override
  public void offer(EventSource source) {
    // The event source is ignored; onActivities reads the latest readings directly from the
    // activity provider.
    final Runnable task = new ActivityTask(this);
    this.filter.context.scheduler.postNamed("onDriveInActivity", task);
  }
}
