/*
 * Queued by isMonitoringAll; it has no gates, and it boxes campaignMonitor.isMonitoringAll() as
 * the Boolean result.
 */
package com.dravizo.context;

class IsMonitoringAllRunnable implements Runnable {
    final AcceleratorManager owner;
    final CompletableTask task;

    IsMonitoringAllRunnable(AcceleratorManager owner, CompletableTask task) {
        super();
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        this.owner.log.info("isMonitoringAllCampaigns");
        this.task.setResult(Boolean.valueOf(this.owner.campaignMonitor.isMonitoringAll()));
    }
}
