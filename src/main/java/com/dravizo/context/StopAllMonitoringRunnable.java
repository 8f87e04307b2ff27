/*
 * Queued by stopMonitoringAll; it has no key or permission gate, so stopping works even without a
 * key, and the task completes with null.
 */
package com.dravizo.context;

class StopAllMonitoringRunnable implements Runnable {
    final AcceleratorManager owner;
    final CompletableTask task;

    StopAllMonitoringRunnable(AcceleratorManager owner, CompletableTask task) {
        super();
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        this.owner.log.info("stopMonitoringForAllCampaigns");
        this.owner.campaignMonitor.stopAllCampaigns();
        this.task.setResult(null);
    }
}
