/*
 * Queued by startMonitoringAll; after both gates it starts every campaign and completes with a
 * null result.
 */
package com.dravizo.context;

class StartAllMonitoringRunnable implements Runnable {
    final AcceleratorManager owner;
    final CompletableTask task;

    StartAllMonitoringRunnable(AcceleratorManager owner, CompletableTask task) {
        super();
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        if(!this.owner.requireApiKey(this.task) || !this.owner.requireLocationPermission(this.task)) {
            return;
        }

        this.owner.log.info("startMonitoringForAllCampaigns");
        this.owner.campaignMonitor.startAllCampaigns();
        // Set right after startAllCampaigns returns, so the result does not wait for anything that
        // method itself defers.
        this.task.setResult(null);
    }
}
