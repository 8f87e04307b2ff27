/*
 * Turns store enters and exits into VenueFenceManager crossings, passing event type 1 for an added
 * context and 2 for an updated one.
 */
package com.dravizo.context;

import com.fenbetia.spi.Timestamp;

import java.util.Map;

class VenueFenceListener implements ContextListener {
  final VenueFenceManager manager;

  VenueFenceListener(VenueFenceManager manager) {
    this.manager = manager;
  }

  @Override
  public void onContextAdded(FenceKey key, Timestamp timestamp, Map metadata) {
    if (manager.logger.isDebugEnabled()) {
      manager.logger.debug("onFenceEnter: " + key);
    }
    // While the callbacks report not monitoring, the transition is dropped here, so no
    // CampaignVenue is built and no database read is made.
    if (!manager.listener.isMonitoring()) {
      manager.logger.debug("skipping since not monitoring");
      return;
    }
    manager.onCrossing(manager.toCampaignVenue(key, timestamp), 1, key);
  }

  @Override
  public void onContextUpdated(FenceKey key, Timestamp timestamp, Map metadata) {
    if (manager.logger.isDebugEnabled()) {
      manager.logger.debug("onFenceExit: " + key);
    }
    if (!manager.listener.isMonitoring()) {
      manager.logger.debug("skipping since not monitoring");
      return;
    }
    manager.onCrossing(manager.toCampaignVenue(key, timestamp), 2, key);
  }
}
