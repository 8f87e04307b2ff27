/*
 * Handles one geofence event on the scheduler: it drops events for fences that are no longer
 * monitored, re-arms the fence for the opposite transition, and reports entering or leaving to the
 * monitor.
 */
package com.dravizo.context;

import com.fenbetia.wps.LocationFix;
import com.fenbetia.wps.WPSGeoFence;
import com.fenbetia.wps.WPSLocation;

class FenceEventTask implements Runnable {

  final FenceCallback outer;
  final WPSGeoFence fence;
  final WPSLocation location;

  FenceEventTask(FenceCallback outer, WPSGeoFence fence, WPSLocation location) {
    this.outer = outer;
    this.fence = fence;
    this.location = location;
  }

  @Override
  public void run() {
    // Removing the handle first detects a fence cancelled in the meantime, and it leaves
    // registerFence no old handle to remove for the fence that just fired.
    if (outer.owner.fences2.remove(outer.fenceKey) == null) {
      outer.owner.log.debug("fence %s is not monitored anymore, skipping geofence event", outer.fenceKey);
      return;
    }

    GeoFenceTransition transition = outer.owner.toTransition(fence.getType());
    if (outer.owner.log.isDebugEnabled()) {
      outer.owner.log.debug("got %s for: %s", transition, outer.fenceKey);
    }

    // The same callback is reused, so an INSIDE event arms an EXIT fence and the next OUTSIDE
    // event arms ENTER again.
    outer.owner.registerFence(outer.fenceKey, outer.fenceShape, outer.fenceParams, SpatialFenceMonitor.oppositeTransition(transition), outer);

    switch (fence.getType()) {
      case WPS_GEOFENCE_INSIDE:
        outer.owner.reportFence(outer.fenceKey, ((LocationFix) location).getTimestamp());
        break;
      case WPS_GEOFENCE_OUTSIDE:
        outer.owner.clearFence(outer.fenceKey, ((LocationFix) location).getTimestamp());
        break;
      default:
        throw new IllegalStateException("unexpected geofence type: " + fence.getType());
    }
  }

}
