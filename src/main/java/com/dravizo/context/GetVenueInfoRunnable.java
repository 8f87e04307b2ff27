/*
 * Queued by getVenueInfo; it keeps the caller's raw List by reference and, after the API-key gate
 * only, passes that list and the task to checkVenues.
 */
package com.dravizo.context;

import java.util.List;

class GetVenueInfoRunnable implements Runnable {
    final AcceleratorManager owner;
    final CompletableTask task;
    final List venues;

    GetVenueInfoRunnable(AcceleratorManager owner, CompletableTask task, List venues) {
        super();
        this.owner = owner;
        this.task = task;
        this.venues = venues;
    }

    @Override
    public void run() {
        if(!this.owner.requireApiKey(task)) {
            return;
        }

        this.owner.log.info("getVenueInfo");
        this.owner.campaignMonitor.checkVenues(this.venues, this.task);
    }
}
