/*
 * Turns filter configs and the stored configuration into setting strings and JSON for the fence
 * engine, and hashes the result. buildFenceSets builds a settings map for each FilterConfig (data
 * log mode, core timing and geometry values, signal values when access points are enabled,
 * filter-mode values), serializes it into a new FilterConfig and groups the copies by event set
 * name. toJsonArray renders those groups with sets sorted by name and events sorted by event type
 * name, so the order does not follow hash iteration; computeHash builds that JSON without a
 * timestamp and hashes it after the user id. Most values come from ConfigDefaults getters fed the
 * config's parsed params, and some integers fall back from a params key to the config's intervalMs
 * and then to a default. buildConfigMap does the same work for the global configuration.
 */
package com.dravizo.context;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.util.Md5Hash;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.geofence.GeoFenceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsBuilder {

  /**
   * Gathers the global settings, reading configStore.getConfig() afresh for each entry, and
   * serializes them with TreeMapSerializer; GeomType, LocationServerUrl and ConfigLogMode are
   * stored as their getters return them.
   */
  static public String buildConfigMap(ConfigStore configStore) {
    Map cfgMap = new HashMap();
    cfgMap.put("GeomType", ConfigDefaults.getGeomType());
    cfgMap.put("LocationServerUrl", ConfigDefaults.getLocationServerUrl(configStore.getConfig()));

    cfgMap.put("ConfigLogMode", ConfigDefaults.getConfigLogMode(configStore.getConfig()));

    // From here on each value is made text with String.valueOf; ForegroundMode passes null as its
    // second getter argument.
    cfgMap.put("MaxEnterFences", String.valueOf(ConfigDefaults.getMaxEnterFences(configStore.getConfig())));

    cfgMap.put("BackgroundPeriod", String.valueOf(ConfigDefaults.getBackgroundPeriod(configStore.getConfig())));
    cfgMap.put("RefreshPeriod", String.valueOf(ConfigDefaults.getRefreshPeriod(configStore.getConfig())));

    cfgMap.put("TileMainGroupDepth", String.valueOf(ConfigDefaults.getTileMainGroupDepth()));
    cfgMap.put("TileExtraNeighborDepth", String.valueOf(ConfigDefaults.getTileExtraNeighborDepth()));
    cfgMap.put("TileFetchThresholdBase", String.valueOf(ConfigDefaults.getTileFetchThresholdBase(configStore.getConfig())));
    cfgMap.put("TileFetchThresholdDelta", String.valueOf(ConfigDefaults.getTileFetchThresholdDelta(configStore.getConfig())));
    cfgMap.put("TileFencePeriod", String.valueOf(ConfigDefaults.getTileFencePeriod(configStore.getConfig())));

    cfgMap.put("HistoryTimeLimit", String.valueOf(ConfigDefaults.getHistoryTimeLimit(configStore.getConfig())));
    cfgMap.put("HistoryEntryTransferLimit", String.valueOf(ConfigDefaults.getHistoryEntryTransferLimit(configStore.getConfig())));

    cfgMap.put("XpsTilingSessionSize", String.valueOf(ConfigDefaults.getXpsTilingSessionSize(configStore.getConfig())));

    cfgMap.put("XpsTilingTotalSize", String.valueOf(ConfigDefaults.getXpsTilingTotalSize(configStore.getConfig())));

    cfgMap.put("ForegroundMode", String.valueOf(ConfigDefaults.getForegroundMode(configStore.getConfig(),
      null)));

    return new TreeMapSerializer().serialize(cfgMap);
  }

  
  /** Hash of the user id joined with the JSON form of the fence sets */
  static public String computeHash(String dravizoUserId, Map fenceSets) {
    // data is null only when building the JSON failed, and then no hash is made. Passing no
    // timestamp leaves out "age", so the hash does not change with elapsed time. dravizoUserId
    // must be non-null.
    String data = mapToJsonString(fenceSets, null);
    return (data == null) ? null : Md5Hash.hash(dravizoUserId.concat(data));
  }

  /**
   * Neither comparator has fields, so one static instance of each serves every call.
   */
  private static Comparator typeComparator = new TypeComparator();
  private static Comparator keyComparator = new KeyComparator();

  
  
  /**
   * Sorts an ArrayList copy, leaving the caller's entry set or HashSet as it was; Collections.sort
   * is stable, so equal elements keep the copy's iteration order.
   */
  private static List sortedCopy(Collection items, Comparator comparator) {
    List list = new ArrayList(items);
    Collections.sort(list, comparator);
    return list;
  }

  /**
   * Takes a map of keys to filter configs, attaches the settings to each config, and groups the
   * resulting configs by event set name.
   */
  static public Map buildFenceSets(Map map, ConfigStore configStore) {
    // Maps each event set name to a HashSet of rebuilt FilterConfigs; a name appears only if at
    // least one input entry carries it.
    Map fenceSetsByName = new HashMap();

    for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
      Entry entry = (Entry) iterator.next();
      FilterConfig fc = (FilterConfig) entry.getValue();

      // Settings are filled in a fixed order, GfDataLogMode then the core, signal and filter maps;
      // putAll would let a later map replace an earlier key, though the key sets built here do not
      // overlap.
      Map settings = new HashMap();
      settings.put("GfDataLogMode",
        ConfigDefaults.getGfDataLogMode(configStore.getConfig(), fc.getParsedParams()));
      settings.putAll(SettingsBuilder.toSettingsMap(fc));
      settings.putAll(SettingsBuilder.signalSettings(fc));
      settings.putAll(SettingsBuilder.filterSettings(fc));

      ParamSerializer serializer = new TreeMapSerializer();

      // The copy keeps the original's event type, timeout, interval, count and both flags, with
      // the serialized settings string as the last argument.
      FilterConfig newFc = new FilterConfig(fc.eventType, fc.timeoutMs, fc.intervalMs, fc.maxCount,
        fc.enabled, fc.active, serializer.serialize(settings));


      // Input keys must be Pairs whose first element is the event set name; entries sharing a name
      // merge into one HashSet, where FilterConfig equality decides what counts as a duplicate.
      String eventSetName = (String) ((Pair) entry.getKey()).first;
      if (!fenceSetsByName.containsKey(eventSetName)) {
        fenceSetsByName.put(eventSetName, new HashSet());
      }
      ((Set) fenceSetsByName.get(eventSetName)).add(newFc);
    }

    return fenceSetsByName;
  }

  /**
   * Renders one event set as name, events and optional age; each FilterConfig field is written
   * only when non-null, under its JSON name: timeoutMs as dwellTime, intervalMs as accuracy,
   * maxCount as distance, active as useShapes, enabled as useAPs and rawParams as gfConfig.
   */
  static private JSONObject buildEventsJson(String eventSetName, Set fenceConfigs,
    @Nullable Timestamp timestamp) throws JSONException {
    JSONArray eventsJson = new JSONArray();
    // push each event to the array
    for (Iterator iterator2 = sortedCopy(fenceConfigs, typeComparator).iterator(); iterator2.hasNext();) {
      FilterConfig fenceConfig = (FilterConfig) iterator2.next();

      JSONObject obj = new JSONObject();
      obj.put("type", ContextUtils.eventTypeName(fenceConfig.eventType));
      if (fenceConfig.timeoutMs != null)
        obj.put("dwellTime", fenceConfig.timeoutMs);
      if (fenceConfig.intervalMs != null)
        obj.put("accuracy", fenceConfig.intervalMs);
      if (fenceConfig.maxCount != null)
        obj.put("distance", fenceConfig.maxCount);
      if (fenceConfig.active != null)
        obj.put("useShapes", fenceConfig.active);
      if (fenceConfig.enabled != null)
        obj.put("useAPs", fenceConfig.enabled);
      if (fenceConfig.rawParams != null)
        obj.put("gfConfig", fenceConfig.rawParams);
      eventsJson.put(obj);
    }

    JSONObject obj = new JSONObject();
    obj.put("name", eventSetName);
    obj.put("events", eventsJson);
    // age is elapsed() divided by 1000 with the remainder dropped, e.g. 65400 gives 65; a null
    // timestamp leaves the key out.
    if (timestamp != null)
      obj.put("age", timestamp.elapsed() / 1000L);
    return obj;
  }

  /** Converts a map of event sets into a JSONArray */
  static public JSONArray toJsonArray(Map map, @Nullable Timestamp timestamp) throws JSONException {
    JSONArray eventSetsJson = new JSONArray();
    // Keys must be Strings and values Sets of FilterConfig, the shape buildFenceSets returns;
    // anything else fails with ClassCastException.
    for (Iterator iterator1 = sortedCopy(map.entrySet(), keyComparator).iterator(); iterator1.hasNext();) {
      Entry entry = (Entry) iterator1.next();
      eventSetsJson.put(SettingsBuilder.buildEventsJson((String) entry.getKey(),
        (Set) entry.getValue(), timestamp));
    }
    return eventSetsJson;
  }

  /**
   * Returns null instead of throwing when JSON building fails, after logging the JSONException;
   * computeHash turns that null into a null hash.
   */
  static private String mapToJsonString(Map fenceSetMap, @Nullable Timestamp timestamp) {
    try {
      return toJsonArray(fenceSetMap, timestamp).toString();
    } catch (JSONException e) {
      Logger.getLogger(SettingsBuilder.class).error("JSON", e);
    }
    return null;
  }

  // map to store settings that control the behavior of the API
  static private Map toSettingsMap(FilterConfig fc) {
    // Values come from ConfigDefaults getters on the config's parsed params and are stored as
    // strings; GeometryOverride is added only when the params hold that key.
    Map settings = new HashMap();
    // the following settings are stored as strings
    settings.put("HQLocationDuration",
      String.valueOf(ConfigDefaults.getHQLocationDuration(fc.getParsedParams())));
    settings.put("HQLocationPeriod",
      String.valueOf(ConfigDefaults.getHQLocationPeriod(fc.getParsedParams())));

    settings.put("GeofenceEnterPeriod",
      String.valueOf(ConfigDefaults.getGeofenceEnterPeriod(fc.getParsedParams())));
    settings.put("GeofenceExitPeriod",
      String.valueOf(ConfigDefaults.getGeofenceExitPeriod(fc.getParsedParams())));

    settings.put("SpatialExitTimeout",
      String.valueOf(ConfigDefaults.getSpatialExitTimeout(fc.getParsedParams())));
    settings.put("SpatialExitDistance",
      String.valueOf(ConfigDefaults.getSpatialExitDistance(fc.getParsedParams())));

    settings.put("MinVenueSize",
      String.valueOf(ConfigDefaults.getMinVenueSize(fc.getParsedParams())));
    settings.put("MaxSimpleVenueSize",
      String.valueOf(ConfigDefaults.getMaxSimpleVenueSize(fc.getParsedParams())));
    Integer geometryOverride = ContextUtils.optInteger(fc.getParsedParams(), "GeometryOverride");
    if (geometryOverride != null)
      settings.put("GeometryOverride", String.valueOf(geometryOverride));
    // The two HQ thresholds go through getIntSetting, so a missing params key falls back to
    // intervalMs before the default, unlike the LQ thresholds below.
    putSetting("CircularOverlapThresholdHQ", fc, settings,
      ConfigDefaults.getCircularOverlapThresholdHQ());
    putSetting("OverlapThresholdHQ", fc, settings, ConfigDefaults.getOverlapThresholdHQ());

    settings.put("CircularOverlapThresholdLQ",
      String.valueOf(ConfigDefaults.getCircularOverlapThresholdLQ(fc.getParsedParams())));
    settings.put("OverlapThresholdLQ",
      String.valueOf(ConfigDefaults.getOverlapThresholdLQ(fc.getParsedParams())));

    // DwellTime follows getDwellTime's precedence, so an AndroidDwellTime param overrides
    // timeoutMs here too.
    settings.put("DwellTime", String.valueOf(getDwellTime(fc)));

    return settings;
  }

  /**
   * Settings related to Signal use, added only when signal use is enabled.
   */
  static private Map signalSettings(FilterConfig fenceConfig) {
    // Stays empty when access point use is off, so none of these keys reach the serialized
    // settings then.
    Map settings = new HashMap();

    // enabled is a nullable Boolean; the null check treats null as disabled and keeps unboxing
    // from throwing.
    if (fenceConfig.enabled != null && fenceConfig.enabled) {
      settings.put("SignalDwellTime",
        String.valueOf(ConfigDefaults.getSignalDwellTime(fenceConfig.getParsedParams())));
      settings.put("VenueLockExitTimeout",
        String.valueOf(ConfigDefaults.getVenueLockExitTimeout(fenceConfig.getParsedParams())));
      settings.put("VenueLockExitScanDelay",
        String.valueOf(ConfigDefaults.getVenueLockExitScanDelay(fenceConfig.getParsedParams())));
      settings.put("VirtualFenceMaxLocationAge", String.valueOf(ConfigDefaults
          .getVirtualFenceMaxLocationAge(fenceConfig.getParsedParams())));
      settings.put("VirtualFenceInitDelay",
        String.valueOf(ConfigDefaults.getVirtualFenceInitDelay(fenceConfig.getParsedParams())));
    }

    return settings;
  }

  /**
   * Picks the first available of an AndroidDwellTime params value, timeoutMs, then a default by
   * event type. E.g. no param and timeoutMs 30000 give 30000; with both absent, eventType 2 takes
   * the proximity default and any other type the general one.
   */
  static public int getDwellTime(FilterConfig fc) {
    Integer debugDwellTime = ContextUtils.optInteger(fc.getParsedParams(), "AndroidDwellTime");
    if (debugDwellTime != null) {
      return debugDwellTime.intValue();
    } else if (fc.timeoutMs != null) {
      return fc.timeoutMs.intValue();
    } else {
      return (fc.eventType == 2) ? ConfigDefaults.getProximityDwellTime()
          : ConfigDefaults.getDwellTime();
    }
  }

  /**
   * Resolves the integer with getIntSetting's precedence and returns what
   * GeoFenceHelper.normalizeConfidence makes of it.
   */
  public static double getScaledSetting(String key, FilterConfig fc, int defaultValue) {
    return GeoFenceHelper.normalizeConfidence(SettingsBuilder.getIntSetting(key, fc, defaultValue));
  }

  /**
   * Precedence is the key in the parsed params, then intervalMs, then defaultValue. The intervalMs
   * fallback is shared by every key, so with no param and intervalMs 70, each setting read here is
   * 70 whatever its default.
   */
  private static int getIntSetting(String key, FilterConfig fc, int defaultValue) {
    Integer value = ContextUtils.optInteger(fc.getParsedParams(), key);
    if (value != null)
      return value.intValue();
    if (fc.intervalMs != null)
      return fc.intervalMs.intValue();
    return defaultValue;
  }

  private static void putSetting(String key, FilterConfig fc, Map settings, int defaultValue) {
    settings.put(key, String.valueOf(getIntSetting(key, fc, defaultValue)));
  }

  /**
   * Returns an empty map when no filter mode is set; drive-in settings are added only for the
   * exact, case-sensitive value drivein.
   */
  private static Map filterSettings(FilterConfig fc) {
    Map settings = new HashMap();
    String filterMode = ConfigDefaults.getFilterMode(fc.getParsedParams());
    if (filterMode == null)
      return settings;
    settings.put("FilterMode", filterMode);
    if ("drivein".equals(filterMode))
      settings.putAll(driveInSettings(fc));
    return settings;
  }

  /**
   * Each value comes from its ConfigDefaults getter on the parsed params and is stored as a
   * string.
   */
  private static Map driveInSettings(FilterConfig fc) {
    Map settings = new HashMap();
    settings.put("DriveInMinVenueSize",
      String.valueOf(ConfigDefaults.getDriveInMinVenueSize(fc.getParsedParams())));
    settings.put("DriveInMaxSimpleVenueSize",
      String.valueOf(ConfigDefaults.getDriveInMaxSimpleVenueSize(fc.getParsedParams())));
    settings.put("DriveInGpsMinSat",
      String.valueOf(ConfigDefaults.getDriveInGpsMinSat(fc.getParsedParams())));
    settings.put("DriveInGpsMinPeriod",
      String.valueOf(ConfigDefaults.getDriveInGpsMinPeriod(fc.getParsedParams())));
    settings.put("DriveInGpsNoisePeriod",
      String.valueOf(ConfigDefaults.getDriveInGpsNoisePeriod(fc.getParsedParams())));
    settings.put("DriveInGpsMinDistance",
      String.valueOf(ConfigDefaults.getDriveInGpsMinDistance(fc.getParsedParams())));
    settings.put("DriveInGpsNoiseDistance",
      String.valueOf(ConfigDefaults.getDriveInGpsNoiseDistance(fc.getParsedParams())));
    settings.put("DriveInGpsMinSpeed",
      String.valueOf(ConfigDefaults.getDriveInGpsMinSpeed(fc.getParsedParams())));
    settings.put("DriveInGpsMaxSpeed",
      String.valueOf(ConfigDefaults.getDriveInGpsMaxSpeed(fc.getParsedParams())));
    settings.put("DriveInGpsTrackingTimeout",
      String.valueOf(ConfigDefaults.getDriveInGpsTrackingTimeout(fc.getParsedParams())));
    settings.put("DriveInSlowDriveTimeout",
      String.valueOf(ConfigDefaults.getDriveInSlowDriveTimeout(fc.getParsedParams())));
    settings.put("DriveInFollowUpUpdatePeriod",
      String.valueOf(ConfigDefaults.getDriveInFollowUpUpdatePeriod(fc.getParsedParams())));
    settings.put("DriveInSignificantChangePeriod",
      String.valueOf(ConfigDefaults.getDriveInSignificantChangePeriod(fc.getParsedParams())));
    settings.put("DriveInAlgorithm",
      String.valueOf(ConfigDefaults.getDriveInAlgorithm(fc.getParsedParams())));
    settings.put("DriveInLocationProvider",
      String.valueOf(ConfigDefaults.getDriveInLocationProvider(fc.getParsedParams())));
    settings.put("DriveInArProvider",
      String.valueOf(ConfigDefaults.getDriveInArProvider(fc.getParsedParams())));
    settings.put("DriveInMinStationaryConfidence",
      String.valueOf(ConfigDefaults.getDriveInMinStationaryConfidence(fc.getParsedParams())));
    settings.put("DriveInLocationDuration",
      String.valueOf(ConfigDefaults.getDriveInLocationDuration(fc.getParsedParams())));
    settings.put("DriveInMaxLocationAge",
      String.valueOf(ConfigDefaults.getDriveInMaxLocationAge(fc.getParsedParams())));
    settings.put("DriveInMaxStationaryAge",
      String.valueOf(ConfigDefaults.getDriveInMaxStationaryAge(fc.getParsedParams())));
    settings.put("DriveInMaxLocationHpe",
      String.valueOf(ConfigDefaults.getDriveInMaxLocationHpe(fc.getParsedParams())));
    settings.put("DriveInMinMoveDistance",
      String.valueOf(ConfigDefaults.getDriveInMinMoveDistance(fc.getParsedParams())));
    settings.put("DriveInMinIntervalBetweenStops",
      String.valueOf(ConfigDefaults.getDriveInMinIntervalBetweenStops(fc.getParsedParams())));
    // Only this drive-in value goes through getIntSetting, so it alone can fall back to
    // intervalMs.
    putSetting("DriveInOverlapThreshold", fc, settings,
      ConfigDefaults.getDriveInOverlapThreshold());
    return settings;
  }
}
