/*
 * Callback given to the location engine for one spatial fence, carrying the monitor, key, shape
 * and parameters needed to re-arm it. On a geofence event it queues a FenceEventTask on the
 * store's scheduler instead of handling the event inside the callback. It then returns WPS_STOP.
 */
package com.dravizo.context;

import com.fenbetia.wps.GeoFenceCallback;
import com.fenbetia.wps.WPSContinuation;
import com.fenbetia.wps.WPSGeoFence;
import com.fenbetia.wps.WPSLocation;

class FenceCallback implements GeoFenceCallback {

  final SpatialFenceMonitor owner;
  final FenceKey fenceKey;
  final FenceInfo fenceShape;
  final FilterConfig fenceParams;

  FenceCallback(SpatialFenceMonitor owner,
                       FenceKey fenceKey,
                       FenceInfo fenceShape,
                       FilterConfig fenceParams
  ) {
    this.owner = owner;
    this.fenceKey = fenceKey;
    this.fenceShape = fenceShape;
    this.fenceParams = fenceParams;
  }

  @Override
  public WPSContinuation handleGeoFence(WPSGeoFence wpsFence, WPSLocation location) {
    owner.manager.scheduler.postNamed("handleWPSGeoFence", new FenceEventTask(this, wpsFence, location));
    return WPSContinuation.WPS_STOP;
  }

}
