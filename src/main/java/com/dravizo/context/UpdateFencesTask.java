/*
 * Delayed task from scheduleFenceUpdate that runs the monitor's fence refresh and clears its
 * pending marker.
 */
package com.dravizo.context;

class UpdateFencesTask implements Runnable {
  final CampaignMonitor monitor;

  UpdateFencesTask(CampaignMonitor monitor) {
    this.monitor = monitor;
  }

  @Override
  public void run() {
    monitor.logger.debug("updateFencesTask");
    monitor.runFenceUpdate();
  }
}
