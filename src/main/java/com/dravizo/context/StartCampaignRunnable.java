/*
 * Queued by startMonitoringCampaign, which has already rejected an empty name. The key and
 * permission gates run here, then the named campaign is started.
 */
package com.dravizo.context;

class StartCampaignRunnable implements Runnable {
    final AcceleratorManager owner;
    final CompletableTask task;
    final String campaignName;

    StartCampaignRunnable(AcceleratorManager owner, CompletableTask task, String campaignName) {
        super();
        this.owner = owner;
        this.task = task;
        this.campaignName = campaignName;
    }

    @Override
    public void run() {
        if(!owner.requireApiKey(this.task) || !owner.requireLocationPermission(this.task)) {
            return;
        }

        // The level check skips building the concatenated message when info logging is off.
        if(this.owner.log.isInfoEnabled()) {
            this.owner.log.info("startMonitoringForCampaign: " + this.campaignName);
        }

        this.owner.campaignMonitor.startCampaign(this.campaignName);
        this.task.setResult(null);
    }
}
