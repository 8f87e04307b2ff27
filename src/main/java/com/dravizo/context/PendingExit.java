/*
 * Records when a fence's EXIT wait began and, if that fence's exit scan delay is positive,
 * schedules a PendingExitTask on the store's scheduler after that delay; cancel withdraws the
 * task.
 */
package com.dravizo.context;

import com.fenbetia.spi.Timestamp;

class PendingExit {
    final VenueFenceMonitor owner;
    /**
     * Start of the wait; checkPendingExits compares its elapsed time with the exit timeout.
     */
    final Timestamp timestamp;
    private final Runnable timeoutTask;

    PendingExit(VenueFenceMonitor owner, Timestamp timestamp, FenceKey fence) {
        this.owner = owner;
        this.timestamp = timestamp;
        this.timeoutTask = new PendingExitTask(this, owner);

        int scanDelay = ConfigDefaults.getVenueLockExitScanDelay(owner.getEvent(fence).getParsedParams());

        if (scanDelay > 0) {
            owner.owner.scheduler.postDelayed("signalStartScan", timeoutTask, scanDelay);
        }
    }

    void cancel() {
        owner.owner.scheduler.cancel(timeoutTask);
    }
}
