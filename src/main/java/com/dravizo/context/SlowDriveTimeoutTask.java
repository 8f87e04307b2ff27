/*
 * Runs once the slow-drive delay is over and passes the drive-in filter with the timestamp of the
 * fix that scheduled it, unless the filter was aborted by then.
 */
package com.dravizo.context;

import com.fenbetia.spi.Timestamp;

class SlowDriveTimeoutTask implements Runnable {
    final SpatialDriveInFilter owner;
    final Timestamp location;

    SlowDriveTimeoutTask(SpatialDriveInFilter owner, Timestamp location) {
        this.owner = owner;
        this.location = location;
    }

    @Override
    public void run() {
        if (owner.logger.isDebugEnabled()) {
            owner.logger.debug("slow drive timeout passed for " + owner.fence);
        }

        // The field is cleared first, so the filter never cancels a task that has already run.
        owner.slowDriveTimeout = null;

        if (owner.aborted) {
            return;
        }

        owner.notifyPassed(location);
    }
}
