package com.dravizo.context;

/**
 * Does nothing without a location provider. It logs only when the provider's isTracking() returns true.
 */
class StopLocationTask implements Runnable {
  final DriveInMotionFilter filter;

  StopLocationTask(final DriveInMotionFilter filter) {
    this.filter = filter;
  }

  @Override
  public void run() {
    if (this.filter.locationProvider == null) {
      return;
    }
    final boolean stop = this.filter.locationProvider.isTracking();
    if (stop) {
      this.filter.logger.debug("stopping location");
      this.filter.locationProvider.startPowerSaving();
    }
  }
}
