/*
 * Queued by getCampaigns; after the API-key gate it passes the task to
 * campaignMonitor.fetchCampaignInfo, and run itself sets no result.
 */
package com.dravizo.context;

class GetCampaignsRunnable implements Runnable {
    final AcceleratorManager owner;
    final CompletableTask task;

    GetCampaignsRunnable(AcceleratorManager owner, CompletableTask task) {
        super();
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        if(!this.owner.requireApiKey(this.task)) {
            return;
        }

        this.owner.log.info("getCampaigns");
        this.owner.campaignMonitor.fetchCampaignInfo(this.task);
    }
}
