/*
 * Posted by the drive-in filter's start() to end activity recognition after the tracking timeout.
 * It does nothing without a provider or when recognition is no longer active.
 */
package com.dravizo.context;

class StopActivityTask implements Runnable {
  final DriveInMotionFilter filter;

  StopActivityTask(final DriveInMotionFilter filter) {
    this.filter = filter;
  }

  @Override
  public void run() {
    if (this.filter.activityProvider == null) {
      return;
    }
    if (this.filter.activityProvider.isActive()) {
      this.filter.logger.debug("stopping activity recognition");
      this.filter.activityProvider.stop();
    }
  }
}
