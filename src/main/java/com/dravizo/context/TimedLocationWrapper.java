/*
 * Delegates every call to the wrapped provider. The constructor attaches this object as that
 * provider's EventSink, which is how the wrapped provider's notifications reach offer.
 * startTracking binds like start, and startPowerSaving unbinds like stopTracking while still
 * returning the wrapped result.
 */
package com.dravizo.context;

import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.provider.LocationProvider;
import com.fenbetia.spi.provider.LocationProviderException;
import com.fenbetia.util.EventSink;
import com.fenbetia.util.EventSource;
import com.fenbetia.wps.LocationFix;

/**
 * Wraps a {@link LocationProvider}, binding an {@link AcceleratorClient} when the provider is
 * started and unbinding it when the provider is reset or stopped; notifications of the wrapped
 * provider are passed on to this provider's listener.
 */
public class TimedLocationWrapper extends LocationProvider implements EventSink {
  private final LocationProvider wrapped;
  private final AcceleratorClient timer;

  public TimedLocationWrapper(
      ContextSource contextSource, String context, LocationProvider wrapped) {
    this.wrapped = wrapped;
    this.wrapped.attach(this);
    // The ContextSource must also be a ContextHolder or this cast throws ClassCastException; its
    // context and the given name configure the AcceleratorClient.
    this.timer = new AcceleratorClient(((ContextHolder) contextSource).getContext(), context);
  }

  @Override
  protected LocationProvider createProvider(ContextSource contextSource, String provider)
      throws LocationProviderException {
    // Always throws, so this wrapper cannot be created through createProvider.
    throw new LocationProviderException("clone not supported");
  }

  @Override
  public void reset() {
    timer.unbind();
    wrapped.reset();
  }

  @Override
  public void start(long requestInterval) {
    timer.bind();
    wrapped.start(requestInterval);
  }

  @Override
  public void startTracking(long requestInterval, float minDisplacementMeters) {
    timer.bind();
    wrapped.startTracking(requestInterval, minDisplacementMeters);
  }

  @Override
  public void offer(EventSource from) {
    // Ignores which source sent the event and notifies this provider's listener.
    notifyListener();
  }

  @Override
  public boolean startPowerSaving() {
    timer.unbind();
    return wrapped.startPowerSaving();
  }

  @Override
  public boolean isTracking() {
    return wrapped.isTracking();
  }

  @Override
  public void stopTracking() {
    timer.unbind();
    wrapped.stopTracking();
  }

  @Override
  public LocationFix getLocation() {
    return wrapped.getLocation();
  }
}
