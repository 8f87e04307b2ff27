/*
 * Runnable posted by ActivityCallback that runs the filter's activity handling on the scheduler.
 */
package com.dravizo.context;

class ActivityTask implements Runnable {
  final ActivityCallback parent;

  ActivityTask(final ActivityCallback parent) {
    this.parent = parent;
  }

  @Override
  public void run() {
    this.parent.filter.onActivities();
  }
}
