package com.fenbetia.util;

/**
 * Objects that can receive events from {@link EventSource}s.
 */

public interface EventSink
{
  /**
   * Handles an event from a source.
   * 
   * @param source
   *          the source that generated the event
   */
  
  public void offer(EventSource source);
}
