/*
 * Told the fence key, a timestamp and a map of contexts when a fence's contexts are added or
 * updated.
 */
package com.dravizo.context;

import com.fenbetia.spi.Timestamp;

import java.util.Map;

public interface ContextListener {
   void onContextAdded(FenceKey fenceId, final Timestamp timestamp, Map contexts);

   void onContextUpdated(FenceKey fenceId, final Timestamp timestamp, Map contexts);
}
