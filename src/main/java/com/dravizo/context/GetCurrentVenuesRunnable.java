/*
 * Queued by getCurrentVenues; after the API-key gate it sets the result directly to
 * getSdkCampaigns(). No location permission is checked.
 */
package com.dravizo.context;

class GetCurrentVenuesRunnable implements Runnable {

  final AcceleratorManager owner;
  final CompletableTask task;

  GetCurrentVenuesRunnable(AcceleratorManager owner, CompletableTask task) {
    super();
    this.owner = owner;
    this.task = task;
  }

  @Override
  public void run() {
    if (!owner.requireApiKey(task)) {
      return;
    }

    owner.log.info("getCurrentVenues");
    task.setResult(owner.campaignMonitor.getSdkCampaigns());
  }
}
