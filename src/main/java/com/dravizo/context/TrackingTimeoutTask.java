/*
 * Runs when the drive-in GPS tracking period ends. It clears the filter's pending-timeout field
 * and stops the provider, but leaves the filter itself active.
 */
package com.dravizo.context;

class TrackingTimeoutTask implements Runnable {
    final SpatialDriveInFilter owner;
    TrackingTimeoutTask(SpatialDriveInFilter owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
        if (owner.logger.isDebugEnabled()) {
            owner.logger.debug("tracking timeout passed for " + owner.fence);
        }

        owner.trackingTimeout = null;

        // the provider is missing when it could not be created
        if (owner.gpsProvider != null) {
            owner.gpsProvider.stopTracking();
        }
    }
}
