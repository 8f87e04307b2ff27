package com.fenbetia.util;

/**
 * Objects that can generate events, and send them to {@link EventSink}s.
 */

public interface EventSource
{
  /**
   * Attaches an {@link EventSink} to receive the events from this source.
   * 
   * @param sink
   *          the {@link EventSink}
   */
  
  public void attach(EventSink sink);
}
