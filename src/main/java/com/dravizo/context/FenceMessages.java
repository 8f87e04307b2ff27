/*
 * Builds the map-shaped log events for campaign and geofence requests and responses, plus a
 * campaign monitoring event, using the map, entry, optionalEntry and create helpers inherited from
 * GeofenceMessages. A campaign response nests one map per campaign group, keyed by the group's
 * key, holding its custom data and one fence-parameter map per filter config, keyed by event type
 * name.
 */
package com.dravizo.context;

import com.fenbetia.spi.geofence.GeofenceMessages;
import com.fenbetia.spi.http.LogEvents;
import com.fenbetia.util.Pair;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class FenceMessages extends GeofenceMessages {

  /**
   * With a response, params hold config, numTiles and one entry per group; without one, the event
   * is built with no params argument.
   */
  static public Map campaignResponse(int requestId, @Nullable CampaignResponse crs) {
    if (crs != null) {
      Map params = map(
          entry("config", crs.config),
          entry("numTiles", crs.tiles.size()));
      for (Iterator iterator = crs.campaigns.iterator(); iterator.hasNext();) {
        NamedGroup cg = (NamedGroup) iterator.next();
        // A group key equal to config, numTiles or an earlier group's key replaces that entry, as
        // Map.put does.
        params.put(cg.key, campaignTileParams(cg));
      }
      return LogEvents.responseEvent("CampaignRS", null, requestId, null, params);
    }

    return LogEvents.responseEvent("CampaignRS", null, requestId, null);
  }

  static public Map geofenceResponse(int requestId, @Nullable CampaignMapsAndVenues result) {
    // params is created even for a null result, so GeofenceRS always gets a map, empty in that
    // case.
    Map params = map();
    if (result != null) {
      params.put("numVenues", result.venues.size());
      params.put("numCampaigns", result.campaignMaps.size());
    }
    return LogEvents.responseEvent("GeofenceRS", null, requestId, null, params);
  }

  static private Map campaignTileParams(NamedGroup entry) {
    Map tileMap = map(new Pair[] {entry("customData", entry.value)});
    for (Iterator iterator = entry.items.iterator(); iterator.hasNext();) {
      FilterConfig fc = (FilterConfig) iterator.next();
      tileMap.put(
          ContextUtils.eventTypeName(fc.eventType),
          fenceParams(fc));
    }
    return tileMap;
  }

  /**
   * Logs each field under its event name: timeoutMs as dwellTime, intervalMs as accuracy, enabled
   * as useAps, active as useShapes, maxCount as distance.
   */
  static private Map fenceParams(FilterConfig fc) {
    return map(
        entry("dwellTime", fc.timeoutMs),
        entry("accuracy", fc.intervalMs),
        entry("useAps", fc.enabled),
        entry("useShapes", fc.active),
        optionalEntry("distance", fc.maxCount),
        optionalEntry("gfConfig", fc.getParsedParams()));
  }

  static public Map geofenceRequest(Collection requestedTiles) {
    return LogEvents.requestEvent("GeofenceRQ", new Pair[] {
        optionalEntry("numTiles", requestedTiles != null ? Integer.valueOf(requestedTiles.size()) : null)});
  }


  /**
   * numTiles is null, not 0, when uncachedTiles is null.
   */
  static public Map campaignRequest(@Nullable Collection uncachedTiles, double radius,
      int spatialHistorySize, int fenceHistorySize) {
    return LogEvents.requestEvent("CampaignRQ",
        entry("numTiles", uncachedTiles != null ? Integer.valueOf(uncachedTiles.size()) : null),
        entry("radius", radius),
        entry("spatialHistorySize", spatialHistorySize),
        entry("fenceHistorySize", fenceHistorySize));
  }

  static public Map campaignMonitoring(boolean campaignFenceEnabled, List tiles) {
    return create("campaignMonitoring",
        map(
            entry("active", campaignFenceEnabled),
            entry("campaigns", tiles)));
  }
}
