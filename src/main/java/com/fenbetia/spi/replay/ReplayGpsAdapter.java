/*
 * Location provider that reports a stored fix instead of live GPS: start, tracking and
 * power-saving calls change nothing, isTracking is always false, and getLocation returns whatever
 * fix is held, which may be null.
 */
package com.fenbetia.spi.replay;

import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.provider.LocationProvider;
import com.fenbetia.wps.LocationFix;

class ReplayGpsAdapter extends LocationProvider {
  private LocationFix location;

  @Override
  protected LocationProvider createProvider(
      ContextSource context, String providerName) {
    // Creating a copy for another context or provider name is refused.
    throw new UnsupportedOperationException("clone not supported");
  }

  @Override
  public void start(long intervalMillis) {
    /* No-op */
  }

  @Override
  public boolean isTracking() {
    return false;
  }

  @Override
  public void startTracking(long intervalMillis, float desiredAccuracy) {
    /* No-op */
  }

  @Override
  public void stopTracking() {
    /* No-op */
  }

  @Override
  public boolean startPowerSaving() {
    // Always reports success, even before start.
    return true;
  }

  @Override
  public synchronized LocationFix getLocation() {
     return location;
  }
}
