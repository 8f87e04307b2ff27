/*
 * Runnable that PendingExit posts after the exit scan delay; when run it calls isAvailable on the
 * wifi adapter of the monitor that owns the pending exit.
 */
package com.dravizo.context;

class PendingExitTask implements Runnable {
    final PendingExit pendingExit;
    final VenueFenceMonitor venueMonitor;

    PendingExitTask(PendingExit pendingExit, VenueFenceMonitor venueMonitor) {
        this.pendingExit = pendingExit;
        this.venueMonitor = venueMonitor;
    }

    @Override
    public void run() {
        pendingExit.owner.scanner.isAvailable();
    }
}
