/*
 * Runnable posted by LocationCallback that runs the filter's location handling on the scheduler.
 */
package com.dravizo.context;

class LocationTask implements Runnable {
  final LocationCallback parent;

  LocationTask(final LocationCallback parent) {
    this.parent = parent;
  }

  @Override
  public void run() {
    this.parent.filter.onLocation();
  }
}
