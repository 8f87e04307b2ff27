/*
 * One-shot location client for the monitor's waiting venues-at-location task, which it takes from
 * the monitor rather than holding itself.
 */
package com.dravizo.context;

import com.fenbetia.wps.LocationFix;
import com.fenbetia.wps.WPSReturnCode;

class VenuesAtLocationCallback implements LocationClient {
  final CampaignMonitor monitor;

  VenuesAtLocationCallback(CampaignMonitor monitor) {
    this.monitor = monitor;
  }

  @Override
  public void onLocation(LocationFix location) {
    monitor.fetchVenuesAtLocation(location);
  }

  @Override
  public void onError(WPSReturnCode code) { // ignore code
    // A last fix up to five minutes (300000 ms) old is used instead; otherwise the waiting task
    // fails with 1002 and is cleared so a new query can start.
    if (ContextUtils.isFixWithinAge(monitor.lastLocation, 5 * 60 * 1000 /* ms */)) {
      monitor.logger.debug("falling back to last location on error");
      monitor.fetchVenuesAtLocation(monitor.lastLocation);
    }
    else {
      monitor.venuesAtLocationCallback.setStatus(1002);
      monitor.venuesAtLocationCallback = null;
    }
  }

  @Override
  public void onFiltered() {}
}
