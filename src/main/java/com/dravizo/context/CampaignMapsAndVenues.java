/*
 * Holds a list of campaign maps and a set of venues, and shows both in its string form for
 * logging.
 */
package com.dravizo.context;

import java.util.List;
import java.util.Set;

// Campaign maps together with their venues.
class CampaignMapsAndVenues {
  final List campaignMaps;
  final Set venues;

  CampaignMapsAndVenues(List maps, Set venues) {
    this.campaignMaps = maps;
    this.venues = venues;
  }

  @Override
  public String toString() {
    return "campaignMaps:" + campaignMaps + " venues:" + venues;
  }
}
