/*
 * Turns location events for a SpatialDriveInFilter into scheduler tasks, so the filter handles
 * each fix on the scheduler rather than inline.
 */
package com.dravizo.context;

import com.fenbetia.util.EventSink;
import com.fenbetia.util.EventSource;

class DriveInLocationListener implements EventSink {
    final SpatialDriveInFilter owner;

    DriveInLocationListener(SpatialDriveInFilter owner) {
        this.owner = owner;
    }

    @Override
    public void offer(EventSource source) {
        // The event source is ignored; the filter reads the fix from its own provider.
        owner.environment.scheduler.postNamed("onDriveInLocation", new DriveInLocationTask(this));
    }
}
