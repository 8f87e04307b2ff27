/*
 * Queued by getNearbyMonitoredVenues; the key is checked before permission, so a missing key
 * reports 1007 even without permission. The caller's limit is forwarded unchecked to
 * fetchNearbyMonitoredVenues.
 */
package com.dravizo.context;

class GetNearbyMonitoredVenuesRunnable implements Runnable {
    final AcceleratorManager owner;
    final CompletableTask task;
    final int limit;

    GetNearbyMonitoredVenuesRunnable(AcceleratorManager owner, CompletableTask task, int limit) {
        super();
        this.owner = owner;
        this.task = task;
        this.limit = limit;
    }

    @Override
    public void run() {
        if(!owner.requireApiKey(this.task) || !owner.requireLocationPermission(this.task)) {
            return;
        }

        this.owner.log.info("getNearbyMonitoredVenues");
        this.owner.campaignMonitor.fetchNearbyMonitoredVenues(this.limit, this.task);
    }
}
