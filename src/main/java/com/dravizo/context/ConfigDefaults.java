/*
 * Resolves the engine's tunables through one static ConfigResolver. initialize() first loads
 * WpsConfig's prefixed settings, then points that resolver at the given source and prefix. Several
 * defaults and bounds are computed at call time from WpsConfig or from other getters, so they move
 * when those settings change. buildDefaults() gathers a subset of the resolved values into one map
 * keyed by the same setting names.
 */
package com.dravizo.context;

import com.fenbetia.spi.ContextSource;
import com.fenbetia.wps.ConfigResolver;
import com.fenbetia.wps.WpsConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Static accessors over one shared ConfigResolver. Each getter passes a key, a default and, for
 * numbers, the min and max bounds to the store. Getters that take an overrides map let a
 * caller-supplied map win over the stored value.
 */
public class ConfigDefaults {
    /**
     * Shared by every getter and filled through initialize(), so all callers read the same stored
     * values.
     */
    private static final ConfigResolver store = new ConfigResolver();

    // A value present in the overrides map wins over the stored setting and is not range-checked.
    private static float readFloatSetting(String key, float defaultValue, float min, float max, Map overrides) {
        // Override values are cast to String and parsed with Float.valueOf, so a non-String value
        // throws ClassCastException and text such as "abc" throws NumberFormatException; a key
        // present with a null value still takes this branch.
        return overrides != null && overrides.containsKey(key) ? Float.valueOf((String) overrides.get(key)) : store.getFloatInRange(key, defaultValue, min, max);
    }

    private static int readIntSetting(String key, int defaultValue, int min, int max, Map overrides) {
        // Same override rule as the float reader; e.g. overrides {"HQLocationDuration": "500"}
        // yields 500 although the stored range for that key starts at 1000.
        return overrides != null && overrides.containsKey(key) ? Integer.valueOf((String) overrides.get(key)) : store.getIntInRange(key, defaultValue, min, max);
    }

    private static long readLongSetting(String key, long defaultValue, long min, long max, Map overrides) {
        // Long variant for settings whose bounds pass the int limit of 2147483647, such as
        // MaxBlackoutPeriod with its upper bound of 2592000000.
        return overrides != null && overrides.containsKey(key) ? Long.valueOf((String) overrides.get(key)) : store.getLongInRange(key, defaultValue, min, max);
    }

    private static String readStringSetting(String key, String defaultValue, Map overrides) {
        // No parsing: the override string is returned as it is, so a key mapped to null returns
        // null rather than the stored setting.
        return overrides != null && overrides.containsKey(key) ? (String) overrides.get(key) : store.getString(key, defaultValue);
    }

    /**
     * The Fg notification getters read the store directly with fixed defaults, take no overrides
     * and apply no range, even to the int icon and id.
     */
    public static String getFgNotificationTitle() {
        return store.getString("FgNotificationTitle", "Running in background");
    }

    public static String getFgNotificationText() {
        return store.getString("FgNotificationText", "Background operation is in progress.");
    }

    public static int getFgNotificationIcon() {
        // The default is this package's drawable resource id, taken from the generated R class.
        return store.getInt("FgNotificationIcon", R.drawable.ic_dravizo);
    }

    public static int getFgNotificationId() {
        return store.getInt("FgNotificationId", 255);
    }

    public static String getFgNotificationChannelId() {
        return store.getString("FgNotificationChannelId", "dravizo");
    }

    public static String getFgNotificationChannelName() {
        return store.getString("FgNotificationChannelName", "Northwind");
    }

    public static String getFgNotificationChannelDescription() {
        return store.getString("FgNotificationChannelDescription", "");
    }

    /**
     * Importance is returned as text (default "low"), not as a numeric channel importance.
     */
    public static String getFgNotificationChannelImportance() {
        return store.getString("FgNotificationChannelImportance", "low");
    }

    public static String getAcceleratorServerUrl() {
        // AcceleratorServerUrl reads only the store, while LocationServerUrl below also accepts an
        // override; both default to fields of Config.
        return store.getString("AcceleratorServerUrl", Config.accelServerUrl);
    }

    public static String getLocationServerUrl(Map overrides) {
        return readStringSetting("LocationServerUrl", Config.locationServerUrl, overrides);
    }

    public static String getGeomType() {
        return store.getString("GeomType", "vgeom");
    }

    public static int getHQLocationDuration(Map overrides) {
        return readIntSetting("HQLocationDuration", 20000, 1000, 300000, overrides);
    }

    public static int getHQLocationPeriod(Map overrides) {
        // The upper bound is WpsConfig's maximum tracking period, cast to int and read on every
        // call, so the allowed range follows WpsConfig.
        return readIntSetting("HQLocationPeriod", 5000, 1000, (int) WpsConfig.getMaxTrackingPeriod(), overrides);
    }

    public static int getGeofenceEnterPeriod(Map overrides) {
        // Enter and exit periods share the range [1000, 3600000] but default to 120000 and 600000.
        return readIntSetting("GeofenceEnterPeriod", 120000, 1000, 3600000, overrides);
    }

    public static int getGeofenceExitPeriod(Map overrides) {
        return readIntSetting("GeofenceExitPeriod", 600000, 1000, 3600000, overrides);
    }

    /**
     * DwellTime and ProximityDwellTime read only the store, while SignalDwellTime also takes
     * overrides; all three are bounded to [0, 3600], and only DwellTime has a nonzero default
     * (120).
     */
    public static int getDwellTime() {
        return store.getIntInRange("DwellTime", 120, 0, 3600);
    }

    public static int getSignalDwellTime(Map overrides) {
        return readIntSetting("SignalDwellTime", 0, 0, 3600, overrides);
    }

    public static int getProximityDwellTime() {
        return store.getIntInRange("ProximityDwellTime", 0, 0, 3600);
    }


    public static int getMinVenueSize(Map overrides) {
        // Both venue size defaults come from WpsConfig's WKT geofence sizes at call time and are
        // bounded to [0, 1000] when read from the store.
        return readIntSetting("MinVenueSize", WpsConfig.getGeofenceWktMinSize(), 0, 1000, overrides);
    }

    public static int getMaxSimpleVenueSize(Map overrides) {
        return readIntSetting("MaxSimpleVenueSize", WpsConfig.getGeofenceWktSimpleMaxSize(), 0, 1000, overrides);
    }

    /**
     * Of the four overlap thresholds only the two LQ getters take overrides; each defaults to the
     * matching WpsConfig adequate or non-adequate value and is bounded to [-1, 100], so -1 is an
     * accepted value.
     */
    public static int getOverlapThresholdHQ() {
        return store.getIntInRange("OverlapThresholdHQ", WpsConfig.getGeofenceOverlapThresholdWktAdequate(), -1, 100);
    }

    public static int getOverlapThresholdLQ(Map overrides) {
        return readIntSetting("OverlapThresholdLQ", WpsConfig.getGeofenceOverlapThresholdWktNonAdequate(), -1, 100, overrides);
    }

    public static int getCircularOverlapThresholdHQ() {
        return store.getIntInRange("CircularOverlapThresholdHQ", WpsConfig.getGeofenceOverlapThresholdAdequate(), -1, 100);
    }

    public static int getCircularOverlapThresholdLQ(Map overrides) {
        return readIntSetting("CircularOverlapThresholdLQ", WpsConfig.getGeofenceOverlapThresholdNonAdequate(), -1, 100, overrides);
    }

    /**
     * The four venue lock levels each pair an Rssi setting bounded to [-1000, 0] with a MinNap
     * setting bounded to [1, 100]; defaults go -50/1, -55/3, -65/4 and -73/9, so Rssi falls and
     * MinNap rises from level 1 to level 4.
     */
    public static int getVenueLockLevel1Rssi() {
        return store.getIntInRange("VenueLockLevel1Rssi", -50, -1000, 0);
    }

    public static int getVenueLockLevel1MinNap() {
        return store.getIntInRange("VenueLockLevel1MinNap", 1, 1, 100);
    }

    public static int getVenueLockLevel2Rssi() {
        return store.getIntInRange("VenueLockLevel2Rssi", -55, -1000, 0);
    }

    public static int getVenueLockLevel2MinNap() {
        return store.getIntInRange("VenueLockLevel2MinNap", 3, 1, 100);
    }

    public static int getVenueLockLevel3Rssi() {
        return store.getIntInRange("VenueLockLevel3Rssi", -65, -1000, 0);
    }

    public static int getVenueLockLevel3MinNap() {
        return store.getIntInRange("VenueLockLevel3MinNap", 4, 1, 100);
    }

    public static int getVenueLockLevel4Rssi() {
        return store.getIntInRange("VenueLockLevel4Rssi", -73, -1000, 0);
    }

    public static int getVenueLockLevel4MinNap() {
        return store.getIntInRange("VenueLockLevel4MinNap", 9, 1, 100);
    }

    public static int getVenueLockExitTimeout(Map overrides) {
        // Exit timeout and exit scan delay share the bound [0, 3600000], with defaults 60000 and
        // 125000.
        return readIntSetting("VenueLockExitTimeout", 60000, 0, 3600000, overrides);
    }

    public static int getVenueLockExitScanDelay(Map overrides) {
        return readIntSetting("VenueLockExitScanDelay", 125000, 0, 3600000, overrides);
    }

    public static int getVirtualFenceMaxLocationAge(Map overrides) {
        return readIntSetting("VirtualFenceMaxLocationAge", 10000, 0, 3600000, overrides);
    }

    public static int getVirtualFenceInitDelay(Map overrides) {
        return readIntSetting("VirtualFenceInitDelay", 2000, 0, 3600000, overrides);
    }

    public static String getDriveInAlgorithm(Map overrides) {
        return readStringSetting("DriveInAlgorithm", "default", overrides);
    }

    public static String getDriveInLocationProvider(Map overrides) {
        // The result is upper-cased, so an override of "google" matches the default "GOOGLE"; the
        // two provider getters below do the same.
        return readStringSetting("DriveInLocationProvider", "GOOGLE", overrides).toUpperCase();
    }

    public static String getDriveInLegacyLocationProvider(Map overrides) {
        return readStringSetting("DriveInLegacyLocationProvider", "GPS", overrides).toUpperCase();
    }

    public static String getDriveInArProvider(Map overrides) {
        return readStringSetting("DriveInArProvider", "GOOGLE", overrides).toUpperCase();
    }

    public static int getDriveInMinVenueSize(Map overrides) {
        // Unlike getMinVenueSize and getMaxSimpleVenueSize, the drive-in sizes use fixed defaults
        // (10 and 200) instead of WpsConfig values.
        return readIntSetting("DriveInMinVenueSize", 10, 0, 1000, overrides);
    }

    public static int getDriveInMaxSimpleVenueSize(Map overrides) {
        return readIntSetting("DriveInMaxSimpleVenueSize", 200, 0, 1000, overrides);
    }

    public static int getDriveInOverlapThreshold() {
        // The default is whatever getOverlapThresholdHQ returns at call time, so an unset
        // DriveInOverlapThreshold follows OverlapThresholdHQ.
        return store.getIntInRange("DriveInOverlapThreshold", ConfigDefaults.getOverlapThresholdHQ(), -1, 100);
    }

    public static int getDriveInGpsTrackingTimeout(Map overrides) {
        return readIntSetting("DriveInGpsTrackingTimeout", 120000, 0, 3600000, overrides);
    }

    public static int getDriveInSlowDriveTimeout(Map overrides) {
        return readIntSetting("DriveInSlowDriveTimeout", 3000, 0, 3600000, overrides);
    }

    public static int getDriveInFollowUpUpdatePeriod(Map overrides) {
        // Follow-up period is capped at 10000 and significant-change period at 60000, tighter than
        // the 3600000 cap on the timeouts above.
        return readIntSetting("DriveInFollowUpUpdatePeriod", 2000, 0, 10000, overrides);
    }

    public static int getDriveInSignificantChangePeriod(Map overrides) {
        return readIntSetting("DriveInSignificantChangePeriod", 3000, 0, 60000, overrides);
    }

    public static int getDriveInGpsMinSat(Map overrides) {
        return readIntSetting("DriveInGpsMinSat", 0, 0, 99, overrides);
    }

    public static int getDriveInGpsMinPeriod(Map overrides) {
        return readIntSetting("DriveInGpsMinPeriod", 0, 0, 600000, overrides);
    }

    public static int getDriveInGpsNoisePeriod(Map overrides) {
        return readIntSetting("DriveInGpsNoisePeriod", 3000, 0, 600000, overrides);
    }

    public static float getDriveInGpsMinDistance(Map overrides) {
        return readFloatSetting("DriveInGpsMinDistance", 0.5f, 0.0f, 1000.0f, overrides);
    }

    public static float getDriveInGpsNoiseDistance(Map overrides) {
        return readFloatSetting("DriveInGpsNoiseDistance", 1.0f, 0.0f, 1000.0f, overrides);
    }

    public static float getDriveInGpsMinSpeed(Map overrides) {
        // Min and max speed are each bounded to [0, 100] on their own, with defaults 1.0 and 4.0.
        return readFloatSetting("DriveInGpsMinSpeed", 1.0f, 0.0f, 100.0f, overrides);
    }

    public static float getDriveInGpsMaxSpeed(Map overrides) {
        return readFloatSetting("DriveInGpsMaxSpeed", 4.0f, 0.0f, 100.0f, overrides);
    }

    public static int getDriveInMinStationaryConfidence(Map overrides) {
        // Both confidences are bounded to [0, 100]; the minimum defaults to 0 and the fair level
        // to 50.
        return readIntSetting("DriveInMinStationaryConfidence", 0, 0, 100, overrides);
    }

    public static int getDriveInFairStationaryConfidence(Map overrides) {
        return readIntSetting("DriveInFairStationaryConfidence", 50, 0, 100, overrides);
    }

    public static Set getDriveInStationaryActivityTypes(Map overrides) {
        // Splits on a literal "|", escaped because | means alternation in a regex; e.g.
        // "STILL|TILTING|STILL|" gives {"STILL", "TILTING"}, since duplicates collapse in the set
        // and the trailing empty part is dropped by split, while an empty string gives a set
        // holding "".
        String value = readStringSetting("DriveInStationaryActivityType", "STILL", overrides);
        String[] parts = value.split("\\|");
        HashSet types = new HashSet(Arrays.asList(parts));
        return types;
    }

    public static Set getDriveInMovingActivityTypes(Map overrides) {
        // With no override or stored value the default text yields a set of six activity names.
        String value = readStringSetting("DriveInMovingActivityType", "IN_VEHICLE|ON_BICYCLE|ON_FOOT|RUNNING|WALKING|MOVING", overrides);
        String[] parts = value.split("\\|");
        HashSet types = new HashSet(Arrays.asList(parts));
        return types;
    }

    public static long getDriveInLocationDuration(Map overrides) {
        return readLongSetting("DriveInLocationDuration", 10000L, 0L, 300000L, overrides);
    }

    public static long getDriveInMaxLocationAge(Map overrides) {
        // Location age and stationary age share the default 5000 and the range [1000, 60000].
        return readLongSetting("DriveInMaxLocationAge", 5000L, 1000L, 60000L, overrides);
    }

    public static long getDriveInMaxStationaryAge(Map overrides) {
        return readLongSetting("DriveInMaxStationaryAge", 5000L, 1000L, 60000L, overrides);
    }

    public static int getDriveInMaxLocationHpe(Map overrides) {
        // The lower bound of 5 keeps a stored HPE limit from going to 0; overrides are not
        // bounded.
        return readIntSetting("DriveInMaxLocationHpe", 100, 5, 1000, overrides);
    }

    public static float getDriveInMinMoveDistance(Map overrides) {
        return readFloatSetting("DriveInMinMoveDistance", 10.0F, 0.0f, 1000.0f, overrides);
    }

    public static long getDriveInMinIntervalBetweenStops(Map overrides) {
        return readLongSetting("DriveInMinIntervalBetweenStops", 0L, 0L, 300000L, overrides);
    }

    public static int getSpatialExitTimeout(Map overrides) {
        return readIntSetting("SpatialExitTimeout", 180000, 0, 3600000, overrides);
    }

    public static int getSpatialExitDistance(Map overrides) {
        return readIntSetting("SpatialExitDistance", 0, 0, 10000, overrides);
    }

    public static long getMaxBlackoutPeriod(Map overrides) {
        // Long is needed because the upper bound 2592000000 exceeds Integer.MAX_VALUE.
        return readLongSetting("MaxBlackoutPeriod", 28800000L, 0L, 2592000000L, overrides);
    }

    public static int getMaxEnterFences(Map overrides) {
        // Bounded to [10, 1000] with default 100.
        return readIntSetting("MaxEnterFences", 100, 10, 1000, overrides);
    }

    public static int getBackgroundPeriod(Map overrides) {
        return readIntSetting("BackgroundPeriod", 86400, 1, 2592000, overrides);
    }

    public static int getRefreshPeriod(Map overrides) {
        // The upper bound is the resolved BackgroundPeriod, so with the default 86400 a stored
        // RefreshPeriod must lie in [1, 86400], and an override of BackgroundPeriod in the same
        // map tightens or widens that bound.
        return readIntSetting("RefreshPeriod", 300, 1, getBackgroundPeriod(overrides), overrides);
    }

    public static int getTileMainGroupDepth() {
        // Both tile depths are bounded to [0, 5] with default 1 and read only the store.
        return store.getIntInRange("TileMainGroupDepth", 1, 0, 5);
    }

    public static int getTileExtraNeighborDepth() {
        return store.getIntInRange("TileExtraNeighborDepth", 1, 0, 5);
    }

    public static int getTileFetchThresholdBase(Map overrides) {
        return readIntSetting("TileFetchThresholdBase", 3600, 60, 86400, overrides);
    }

    public static int getTileFetchThresholdDelta(Map overrides) {
        int base = getTileFetchThresholdBase(overrides);
        // Bounds are derived from the resolved base: with the default base 3600 a stored delta
        // must lie in [1800, 7200]; an override of TileFetchThresholdBase in the same map shifts
        // this range.
        return readIntSetting("TileFetchThresholdDelta", 600, base / 2, base * 2, overrides);
    }

    public static int getTileFencePeriod(Map overrides) {
        // The range [10000, 86400000] still fits in int, so no long reader is needed here.
        return readIntSetting("TileFencePeriod", 120000, 10000, 86400000, overrides);
    }

    public static int getHistoryTimeLimit(Map overrides) {
        return readIntSetting("HistoryTimeLimit", 86400, 60, 2592000, overrides);
    }

    public static int getHistoryEntryTransferLimit(Map overrides) {
        return readIntSetting("HistoryEntryTransferLimit", 500, 10, 10000, overrides);
    }

    public static int getXpsTilingSessionSize(Map overrides) {
        // Session and total tiling sizes default to 460800 and 4194304, with upper bounds 5120000
        // and 524288000.
        return readIntSetting("XpsTilingSessionSize", 460800, 0, 5120000, overrides);
    }

    public static int getXpsTilingTotalSize(Map overrides) {
        return readIntSetting("XpsTilingTotalSize", 4194304, 0, 524288000, overrides);
    }

    public static int getHistoryTimeThreshold(Map overrides) {
        return readIntSetting("HistoryTimeThreshold", 3600, 0, 2592000, overrides);
    }

    public static int getHistoryMinUploadInterval(Map overrides) {
        // Default 0 with range [0, 86400].
        return readIntSetting("HistoryMinUploadInterval", 0, 0, 86400, overrides);
    }

    /**
     * Both compression flags default to true and take no overrides.
     */
    public static boolean isHttpRqCompressionEnabled() {
        return store.getBoolean("EnableHttpRqCompression", true);
    }

    public static boolean isHttpRsCompressionEnabled() {
        return store.getBoolean("EnableHttpRsCompression", true);
    }

    public static int getMinHttpRqSizeToCompress() {
        // Bounded to [0, 1048576], the value of 1024 * 1024, with the default taken from
        // WpsConfig.
        return store.getIntInRange("MinHttpRqSizeToCompress",
                WpsConfig.getMinHttpRqSizeToCompress(),
                0,
                1024 * 1024
        );
    }

    public static String getConfigLogMode(Map overrides) {
        return readStringSetting("ConfigLogMode", "limited", overrides);
    }

    /**
     * configSettings is checked before filterParams even though it is the second argument; e.g.
     * filterParams {"GfDataLogMode": "full"} with configSettings lacking the key gives "full", and
     * when neither map holds the key the null map makes the store decide.
     */
    public static String getGfDataLogMode(@Nullable Map filterParams, @Nullable Map configSettings) {
        Map settings = pickSettingsMap("GfDataLogMode", configSettings, filterParams);
        return readStringSetting("GfDataLogMode", "limited", settings);
    }

    /**
     * Returned boxed as Integer; the upper bound is Integer.MAX_VALUE.
     */
    public static Integer getConfigLogPeriod(Map overrides) {
        return readIntSetting("ConfigLogPeriod", 86400000, 0, Integer.MAX_VALUE, overrides);
    }

    /**
     * Not every getter is included, e.g. the Fg notification, venue lock level, stationary
     * activity and log mode settings are absent, so a new setting appears here only when added
     * explicitly.
     */
    public static Map buildDefaults() {
        HashMap defaults = new HashMap();
        defaults.put("AcceleratorServerUrl", ConfigDefaults.getAcceleratorServerUrl());
        // Passing null overrides makes each getter use only the store, so the map holds stored
        // values or built-in defaults, boxed as Integer, Long, Float or String.
        defaults.put("LocationServerUrl", ConfigDefaults.getLocationServerUrl((Map) null));
        defaults.put("GeomType", ConfigDefaults.getGeomType());
        defaults.put("HQLocationDuration", ConfigDefaults.getHQLocationDuration((Map) null));
        defaults.put("HQLocationPeriod", ConfigDefaults.getHQLocationPeriod((Map) null));
        defaults.put("GeofenceEnterPeriod", ConfigDefaults.getGeofenceEnterPeriod((Map) null));
        defaults.put("GeofenceExitPeriod", ConfigDefaults.getGeofenceExitPeriod((Map) null));
        defaults.put("MinVenueSize", ConfigDefaults.getMinVenueSize((Map) null));
        defaults.put("MaxSimpleVenueSize", ConfigDefaults.getMaxSimpleVenueSize((Map) null));
        defaults.put("OverlapThresholdHQ", ConfigDefaults.getOverlapThresholdHQ());
        defaults.put("OverlapThresholdLQ", ConfigDefaults.getOverlapThresholdLQ((Map) null));
        defaults.put("CircularOverlapThresholdHQ", ConfigDefaults.getCircularOverlapThresholdHQ());
        defaults.put("CircularOverlapThresholdLQ", ConfigDefaults.getCircularOverlapThresholdLQ((Map) null));
        defaults.put("DriveInMinVenueSize", ConfigDefaults.getDriveInMinVenueSize((Map) null));
        defaults.put("DriveInMaxSimpleVenueSize", ConfigDefaults.getDriveInMaxSimpleVenueSize((Map) null));
        defaults.put("DriveInGpsMinSat", ConfigDefaults.getDriveInGpsMinSat((Map) null));
        defaults.put("DriveInGpsMinPeriod", ConfigDefaults.getDriveInGpsMinPeriod((Map) null));
        defaults.put("DriveInGpsNoisePeriod", ConfigDefaults.getDriveInGpsNoisePeriod((Map) null));
        defaults.put("DriveInGpsMinDistance", ConfigDefaults.getDriveInGpsMinDistance((Map) null));
        defaults.put("DriveInGpsNoiseDistance", ConfigDefaults.getDriveInGpsNoiseDistance((Map) null));
        defaults.put("DriveInGpsMinSpeed", ConfigDefaults.getDriveInGpsMinSpeed((Map) null));
        defaults.put("DriveInGpsMaxSpeed", ConfigDefaults.getDriveInGpsMaxSpeed((Map) null));
        defaults.put("DriveInGpsTrackingTimeout", ConfigDefaults.getDriveInGpsTrackingTimeout((Map) null));
        defaults.put("DriveInSlowDriveTimeout", ConfigDefaults.getDriveInSlowDriveTimeout((Map) null));
        defaults.put("DriveInFollowUpUpdatePeriod", ConfigDefaults.getDriveInFollowUpUpdatePeriod((Map) null));
        defaults.put("DriveInSignificantChangePeriod", ConfigDefaults.getDriveInSignificantChangePeriod((Map) null));
        defaults.put("DriveInOverlapThreshold", ConfigDefaults.getDriveInOverlapThreshold());

        defaults.put("DriveInAlgorithm", ConfigDefaults.getDriveInAlgorithm((Map) null));
        defaults.put("DriveInLocationProvider", ConfigDefaults.getDriveInLocationProvider((Map) null));
        defaults.put("DriveInLegacyLocationProvider", ConfigDefaults.getDriveInLegacyLocationProvider((Map) null));
        defaults.put("DriveInArProvider", ConfigDefaults.getDriveInArProvider((Map) null));
        defaults.put("DriveInMinStationaryConfidence", ConfigDefaults.getDriveInMinStationaryConfidence((Map) null));
        defaults.put("DriveInLocationDuration", ConfigDefaults.getDriveInLocationDuration((Map) null));
        defaults.put("DriveInMaxLocationAge", ConfigDefaults.getDriveInMaxLocationAge((Map) null));
        defaults.put("DriveInMaxStationaryAge", ConfigDefaults.getDriveInMaxStationaryAge((Map) null));
        defaults.put("DriveInMaxLocationHpe", ConfigDefaults.getDriveInMaxLocationHpe((Map) null));
        defaults.put("DriveInMinMoveDistance", ConfigDefaults.getDriveInMinMoveDistance((Map) null));
        defaults.put("DriveInMinIntervalBetweenStops", ConfigDefaults.getDriveInMinIntervalBetweenStops((Map) null));

        defaults.put("DwellTime", ConfigDefaults.getDwellTime());
        defaults.put("ProximityDwellTime", ConfigDefaults.getProximityDwellTime());
        defaults.put("SignalDwellTime", ConfigDefaults.getSignalDwellTime((Map) null));
        defaults.put("VenueLockExitTimeout", ConfigDefaults.getVenueLockExitTimeout((Map) null));
        defaults.put("VenueLockExitScanDelay", ConfigDefaults.getVenueLockExitScanDelay((Map) null));
        defaults.put("VirtualFenceMaxLocationAge", ConfigDefaults.getVirtualFenceMaxLocationAge((Map) null));
        defaults.put("VirtualFenceInitDelay", ConfigDefaults.getVirtualFenceInitDelay((Map) null));
        defaults.put("SpatialExitTimeout", ConfigDefaults.getSpatialExitTimeout((Map) null));
        defaults.put("SpatialExitDistance", ConfigDefaults.getSpatialExitDistance((Map) null));
        defaults.put("MaxBlackoutPeriod", ConfigDefaults.getMaxBlackoutPeriod((Map) null));
        defaults.put("MaxEnterFences", ConfigDefaults.getMaxEnterFences((Map) null));
        defaults.put("BackgroundPeriod", ConfigDefaults.getBackgroundPeriod((Map) null));
        defaults.put("RefreshPeriod", ConfigDefaults.getRefreshPeriod((Map) null));
        defaults.put("TileMainGroupDepth", ConfigDefaults.getTileMainGroupDepth());
        defaults.put("TileExtraNeighborDepth", ConfigDefaults.getTileExtraNeighborDepth());
        defaults.put("TileFetchThresholdBase", ConfigDefaults.getTileFetchThresholdBase((Map) null));
        // Resolved after the base inside its own getter, so its value keeps to the base-derived
        // range described there.
        defaults.put("TileFetchThresholdDelta", ConfigDefaults.getTileFetchThresholdDelta((Map) null));
        defaults.put("TileFencePeriod", ConfigDefaults.getTileFencePeriod((Map) null));
        defaults.put("HistoryTimeLimit", ConfigDefaults.getHistoryTimeLimit((Map) null));
        defaults.put("HistoryEntryTransferLimit", ConfigDefaults.getHistoryEntryTransferLimit((Map) null));
        defaults.put("XpsTilingSessionSize", ConfigDefaults.getXpsTilingSessionSize((Map) null));
        defaults.put("XpsTilingTotalSize", ConfigDefaults.getXpsTilingTotalSize((Map) null));
        defaults.put("HistoryTimeThreshold", ConfigDefaults.getHistoryTimeThreshold((Map) null));
        defaults.put("HistoryMinUploadInterval", ConfigDefaults.getHistoryMinUploadInterval((Map) null));
        defaults.put("MaxTilingSize", getMaxTilingSize((Map) null));
        defaults.put("MinFenceSearchDistance", getMinFenceSearchDistance((Map) null));
        defaults.put("MaxFenceSearchDistance", getMaxFenceSearchDistance((Map) null));
        // With both maps null, pickSettingsMap returns null and the store value is used.
        defaults.put("ForegroundMode", getForegroundMode((Map) null, (Map) null));
        return defaults;
    }

    // Returns the first map that contains the property, checking the preferred one first.
    private static Map pickSettingsMap(String propName, @Nullable Map preferred, @Nullable Map fallback) {
        // Returns null when neither map holds the key, which the readers treat the same as having
        // no overrides.
        return preferred != null && preferred.containsKey(propName)
                ? preferred
                : (fallback != null && fallback.containsKey(propName) ? fallback : null);
    }

    public static void initialize(ContextSource source) {
        // WpsConfig settings are loaded before the store is initialized with the prefix from
        // com.fenbetia.config.Config, where an unset prefix becomes "".
        WpsConfig.loadPrefixedSettings(source);
        ConfigDefaults.store.init(source, com.fenbetia.config.Config.get("prefix", ""));
    }

    public static int getMaxTilingSize(Map overrides) {
        // Bounded only below by 0, since the upper bound is Integer.MAX_VALUE.
        return readIntSetting("MaxTilingSize", 85000, 0, Integer.MAX_VALUE, overrides);
    }

    public static int getMinFenceSearchDistance(Map overrides) {
        // Min and max fence search distances share the range [1, 100000], with defaults 500 and
        // 8000.
        return readIntSetting("MinFenceSearchDistance", 500, 1, 100000, overrides);
    }

    public static int getMaxFenceSearchDistance(Map overrides) {
        return readIntSetting("MaxFenceSearchDistance", 8000, 1, 100000, overrides);
    }

    public static String getForegroundMode(@Nullable Map filterParams, @Nullable Map configSettings) {
        // Uses the same map preference as getGfDataLogMode: configSettings first, then
        // filterParams, then the store.
        Map settings = pickSettingsMap("ForegroundMode", configSettings, filterParams);
        return readStringSetting("ForegroundMode", "limited", settings);
    }

    public static String getFilterMode(Map overrides) {
        // The default is null, so this returns null when FilterMode is set nowhere;
        // ContextUtils.isDriveIn checks for that.
        return readStringSetting("FilterMode", (String) null, overrides);
    }

    public static boolean isLegacyMode() {
        // A constant with no store lookup.
        return false;
    }


}
