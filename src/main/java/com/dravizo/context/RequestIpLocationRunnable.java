/*
 * Queued by requestIpLocation; only the API key is required, with no location permission check,
 * before the task goes to locationEngine.requestIpLocation.
 */
package com.dravizo.context;

class RequestIpLocationRunnable implements Runnable {
    final AcceleratorManager owner;
    final CompletableTask task;

    RequestIpLocationRunnable(AcceleratorManager owner, CompletableTask task) {
        super();
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        if(!owner.requireApiKey(this.task)) {
            return;
        }

        this.owner.log.info("requestIPLocation");
        this.owner.locationEngine.requestIpLocation(this.task);
    }
}
