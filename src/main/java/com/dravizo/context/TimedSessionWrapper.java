/*
 * Delegates each call to the wrapped ActivityProvider; the constructor attaches this object as its
 * EventSink, so the wrapped provider's notifications arrive in offer.
 */
package com.dravizo.context;

import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.activity.ActivityProvider;
import com.fenbetia.spi.activity.ProviderException;
import com.fenbetia.util.EventSink;
import com.fenbetia.util.EventSource;

import java.util.List;

/**
 * Wraps a scan ActivityProvider. An AcceleratorClient is bound on start and unbound on reset or
 * stop, and the wrapped provider's notifications are passed on.
 */
public class TimedSessionWrapper extends ActivityProvider implements EventSink {
  private final ActivityProvider wrapped;
  private final AcceleratorClient timer;

  public TimedSessionWrapper(
      ContextSource contextSource, String providerName, ActivityProvider wrapped) {
    this.wrapped = wrapped;
    this.wrapped.attach(this);
    // Throws ClassCastException unless the ContextSource is also a ContextHolder.
    this.timer =
        new AcceleratorClient(((ContextHolder) contextSource).getContext(), providerName);
  }

  @Override
  protected ActivityProvider createProvider(ContextSource contextSource, String providerName)
      throws ProviderException {
    // Always throws, so this wrapper cannot be created through createProvider.
    throw new ProviderException("clone not supported");
  }

  @Override
  public void reset() {
    timer.unbind();
    // Reset stops the wrapped provider rather than resetting it, so it behaves like stop.
    wrapped.stop();
  }

  @Override
  public void start(long sessionTimeoutMs) {
    timer.bind();
    wrapped.start(sessionTimeoutMs);
  }

  @Override
  public void offer(EventSource from) {
    notifyListener();
  }

  @Override
  public boolean isActive() {
    return wrapped.isActive();
  }

  @Override
  public List getReadings() {
    // Readings come straight from the wrapped provider.
    return wrapped.getReadings();
  }

  @Override
  public void stop() {
    timer.unbind();
    wrapped.stop();
  }
}
