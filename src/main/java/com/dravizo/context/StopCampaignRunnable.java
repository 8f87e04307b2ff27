/*
 * Queued by stopMonitoringCampaign; it has no gates, and it stops the named campaign and then
 * completes with null. Note that its constructor takes the name before the task.
 */
package com.dravizo.context;

class StopCampaignRunnable implements Runnable {
    final AcceleratorManager owner;
    final String campaignName;
    final CompletableTask task;

    StopCampaignRunnable(AcceleratorManager owner, String campaignName, CompletableTask task) {
        super();
        this.owner = owner;
        this.campaignName = campaignName;
        this.task = task;
    }

    @Override
    public void run() {
        if(this.owner.log.isInfoEnabled()) {
            this.owner.log.info("stopMonitoringForCampaign: " + this.campaignName);
        }
        this.owner.campaignMonitor.stopCampaign(this.campaignName);
        this.task.setResult(null);
    }
}
