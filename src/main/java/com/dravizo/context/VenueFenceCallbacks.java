/*
 * Receives VenueFenceManager's crossings, venue set changes and fence updates; isMonitoring gates
 * crossings.
 */
package com.dravizo.context;

import java.util.Collection;

interface VenueFenceCallbacks {
  void onVenueCrossed(CampaignVenue venueData, int eventType, FenceKey fenceKey);

  void onVenuesChanged(Collection venueSet);

  void onFencesUpdated();

  boolean isMonitoring();
}
