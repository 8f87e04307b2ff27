package com.fenbetia.util;

/**
 * A {@link Notifier} whose listener notification is synchronized on this object's monitor.
 */

public final class GuardedList
  extends Notifier
{
  /**
   * Update notification for listener.
   */
  
  @Override
  public synchronized void notifyListener()
  {
    // Holding this object's monitor keeps notifications from overlapping each other or any other
    // synchronized call on this object.
    super.notifyListener();
  }
}
