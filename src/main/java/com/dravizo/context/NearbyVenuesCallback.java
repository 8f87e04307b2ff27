/*
 * One-shot location client for a nearby-venues query that is waiting for a fix; the mode field
 * holds the caller's search radius.
 */
package com.dravizo.context;

import com.fenbetia.wps.LocationFix;
import com.fenbetia.wps.WPSReturnCode;

class NearbyVenuesCallback implements LocationClient {
  final CampaignMonitor monitor;
  final int mode;
  final CompletableTask callback;

  NearbyVenuesCallback(CampaignMonitor monitor, int mode, CompletableTask callback) {
    this.monitor = monitor;
    this.mode = mode;
    this.callback = callback;
  }

  @Override
  public void onLocation(LocationFix location) {
    monitor.fetchNearbyVenues(mode, location, callback);
  }

  @Override
  public void onError(WPSReturnCode code) {
    // Any real last fix is used here whatever its age, unlike VenuesAtLocationCallback's
    // five-minute limit; without one the task fails with 1002.
    if (!monitor.lastLocation.isAtOrigin()) {
      monitor.logger.debug("falling back to last location on error");
      monitor.fetchNearbyVenues(mode, monitor.lastLocation, callback);
    }
    else {
      callback.setStatus(1002);
    }
  }

  @Override
  public void onFiltered() {}
}
