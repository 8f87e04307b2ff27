/*
 * Queued by getMonitoredCampaigns; it has no API-key or permission gate, so it returns the
 * monitored campaigns even when no key is set.
 */
package com.dravizo.context;

class GetMonitoredCampaignsRunnable implements Runnable {
    final AcceleratorManager owner;
    final CompletableTask task;

    GetMonitoredCampaignsRunnable(AcceleratorManager owner, CompletableTask task) {
        super();
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        this.owner.log.info("getMonitoredCampaigns");
        this.task.setResult(this.owner.campaignMonitor.getMonitoredCampaigns());
    }
}
