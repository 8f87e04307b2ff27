package com.dravizo.context;

import com.fenbetia.spi.geofence.GeofenceMessages;
import com.fenbetia.spi.message.Messages;
import com.fenbetia.spi.util.MapUtils;
import com.fenbetia.util.Pair;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class FenceMessages extends GeofenceMessages {

  /**
   * A null crs gives a response with no params map. Otherwise each group adds an entry under
   * cg.key. A key equal to "config" or "numTiles", or a repeated key, replaces the earlier entry.
   */
  static public Map campaignResponse(int requestId, @Nullable CampaignResponse crs) {
    if (crs != null) {
      Map params = MapUtils.mapOf(
          MapUtils.entry("config", crs.config),
          MapUtils.entry("numTiles", crs.tiles.size()));
      for (Iterator iterator = crs.groups.iterator(); iterator.hasNext();) {
        NamedGroup cg = (NamedGroup) iterator.next();
        params.put(cg.key, campaignTileParams(cg));
      }
      return Messages.response("CampaignRS", null, requestId, null, params);
    }

    return Messages.response("CampaignRS", null, requestId, null);
  }

  static public Map geofenceResponse(int requestId, @Nullable CampaignMapsAndVenues result) {
    // A params map is always passed, and it is empty when result is null.
    Map params = MapUtils.mapOf();
    if (result != null) {
      params.put("numVenues", result.venues.size());
      params.put("numCampaigns", result.campaignMaps.size());
    }
    return Messages.response("GeofenceRS", null, requestId, null, params);
  }

  static private Map campaignTileParams(NamedGroup entry) {
    Map tileMap = MapUtils.mapOf(new Pair[] {MapUtils.entry("customData", entry.value)});
    // Entries are keyed by event type name, so two configs with the same type name keep only the
    // last one.
    for (Iterator iterator = entry.items.iterator(); iterator.hasNext();) {
      FilterConfig fc = (FilterConfig) iterator.next();
      tileMap.put(
          ContextUtils.eventTypeName(fc.eventType),
          fenceParams(fc));
    }
    return tileMap;
  }

  static private Map fenceParams(FilterConfig fc) {
    // gfConfig here carries the parsed params, whereas SettingsBuilder emits rawParams. distance
    // and gfConfig use optEntry, while the other four use entry.
    return MapUtils.mapOf(
        MapUtils.entry("dwellTime", fc.timeoutMs),
        MapUtils.entry("accuracy", fc.intervalMs),
        MapUtils.entry("useAps", fc.enabled),
        MapUtils.entry("useShapes", fc.active),
        MapUtils.optEntry("distance", fc.maxCount),
        MapUtils.optEntry("gfConfig", fc.getParsedParams()));
  }

  static public Map geofenceRequest(Collection requestedTiles) {
    // A null requestedTiles passes null to optEntry for numTiles.
    return Messages.request("GeofenceRQ", new Pair[] {
        MapUtils.optEntry("numTiles", requestedTiles != null ? Integer.valueOf(requestedTiles.size()) : null)});
  }


  static public Map campaignRequest(@Nullable Collection uncachedTiles, double radius,
      int spatialHistorySize, int fenceHistorySize) {
    // Unlike geofenceRequest, numTiles uses entry even when its value is null.
    return Messages.request("CampaignRQ",
        MapUtils.entry("numTiles", uncachedTiles != null ? Integer.valueOf(uncachedTiles.size()) : null),
        MapUtils.entry("radius", radius),
        MapUtils.entry("spatialHistorySize", spatialHistorySize),
        MapUtils.entry("fenceHistorySize", fenceHistorySize));
  }

  static public Map campaignMonitoring(boolean campaignFenceEnabled, List tiles) {
    // Everything is nested under a single top-level key, "campaignMonitoring".
    return MapUtils.singletonMap("campaignMonitoring",
        MapUtils.mapOf(
            MapUtils.entry("active", campaignFenceEnabled),
            MapUtils.entry("campaigns", tiles)));
  }
}
