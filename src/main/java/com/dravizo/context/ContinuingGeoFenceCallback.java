/*
 * Geofence callback that does no work and returns WPS_CONTINUE for every fence and location it is
 * handed.
 */
package com.dravizo.context;

import com.fenbetia.wps.GeoFenceCallback;
import com.fenbetia.wps.WPSContinuation;
import com.fenbetia.wps.WPSGeoFence;
import com.fenbetia.wps.WPSLocation;

final class ContinuingGeoFenceCallback implements GeoFenceCallback {
  @Override
  public WPSContinuation handleGeoFence(WPSGeoFence fence, WPSLocation location) {
    return WPSContinuation.WPS_CONTINUE;
  }
}
