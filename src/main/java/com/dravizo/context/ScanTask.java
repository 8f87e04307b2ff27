/*
 * Scheduler task that hands one captured scan result list to FenceSignalFilter.filterScan, so
 * matching runs on the scheduler.
 */
package com.dravizo.context;

import java.util.List;

class ScanTask implements Runnable {
    final FenceSignalFilter owner;
    final List scanResults;

    ScanTask(FenceSignalFilter owner, List scanResults) {
        this.owner = owner;
        this.scanResults = scanResults;
    }

    @Override
    public void run() {
        owner.filterScan(scanResults);
    }
}
