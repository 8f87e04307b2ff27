/*
 * Scheduler task that runs one scan through VenueFenceMonitor, first for entries and then for
 * exits, so fences entered by this scan already count as entered when exits are checked.
 */
package com.dravizo.context;

import java.util.List;

class VenueScanTask implements Runnable {
    final VenueFenceMonitor owner;
    final List scanResults;

    VenueScanTask(VenueFenceMonitor owner, List scanResults) {
        this.owner = owner;
        this.scanResults = scanResults;
    }

    @Override
    public void run() {
        owner.processEnterScan(scanResults);
        owner.processScan(scanResults);
    }
}
