/*
 * Registers a fence with a timestamp, releases it, and reports whether it is pending.
 */
package com.dravizo.context;

import com.fenbetia.spi.Timestamp;

interface ContextTracker {
   boolean register(FenceKey fence, final Timestamp timestamp);

   void release(FenceKey fence);

   boolean isPending(FenceKey fence);
}
