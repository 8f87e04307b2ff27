/*
 * Queued by getVenueInfoAtLocation; it needs both the API key and location permission, then hands
 * the task to startVenuesAtLocation.
 */
package com.dravizo.context;

class GetVenueInfoAtLocationRunnable implements Runnable {

  final AcceleratorManager owner;
  final CompletableTask task;

  GetVenueInfoAtLocationRunnable(AcceleratorManager owner, CompletableTask task) {
    super();
    this.owner = owner;
    this.task = task;
  }

  @Override
  public void run() {
    if (!owner.requireApiKey(task) || !owner.requireLocationPermission(task)) {
      return;
    }

    owner.log.info("getVenueInfoAtLocation");
    owner.campaignMonitor.startVenuesAtLocation(task);
  }
}
