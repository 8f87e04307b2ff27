package com.fenbetia.util;

/**
 * Base class for producers that notify a single attached consumer ({@link EventSink}). A subclass calls
 * {@link #notifyListener()} when data is ready for the consumer.
 */
public abstract class Notifier implements EventSource {
  /**
   * Only one consumer is held; attaching another replaces it, and attach(null) detaches.
   */
  private EventSink listener;

  /**
   * Attaches an {@link EventSink} object (consumer).
   *
   * @param listener consumer to notify
   */
  @Override
  public synchronized void attach(EventSink listener) {
    this.listener = listener;
  }

  /**
   * Sends notification through {@link EventSink} object. Subclass should call this method when data is ready for
   * the consumer.
   * <p>
   * <b>Note</b>: If no {@link EventSink} object is attached, this call will be a no-op. Only the most recent
   * attached {@link EventSink} will be notified.
   */
  public synchronized void notifyListener() {
    // Runs while holding this object's lock, so offer executes with the lock held.
    if (listener != null) {
      listener.offer(this);
    }
  }
}
