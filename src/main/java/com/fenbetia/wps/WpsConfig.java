package com.fenbetia.wps;

import com.fenbetia.config.Config;
import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.DeviceInfo;
import com.fenbetia.spi.power.PowerMonitor.PowerSource;
import com.fenbetia.util.Pair;

/**
 * Only static getters over one shared settings store. Nothing here caches a value, so every call
 * reads the store again.
 */
public abstract class WpsConfig
{
    /** backing store for the settings */
    private static final ConfigResolver settings = new ConfigResolver();
    /**
     * Obtained once when the class loads; every platform check below uses this instance.
     */
    private static final DeviceInfo platformInfo = DeviceInfo.getInstance();
    
    // RQ size related constants
    
    /** Maximum request size. */
    public static int getMaxTilingRqSize()
    {
        // Sizes are in bytes. The default and the ceiling are both 500 KiB (512000), and the floor
        // is 20 KiB (20480). Other request sizes and the scan cache size take bounds from this
        // value.
        return getIntSetting("MaxTilingRQSize", 500 * 1024, 20 * 1024, 500 * 1024);
    }
    
    /** Threshold above which the large request sizes are used. */
    public static int getLargeTilingRqHistoryThreshold()
    {
        // The default is 153600 bytes, within 20480 to 512000.
        return getIntSetting("LargeTilingRQHistoryThreshold", 150 * 1024, 20 * 1024, 500 * 1024);
    }
    
    /** Get the default raw scans request sizes that should be used for tiling. */
    public static Pair getDefaultRqSizes()
    {
        // The defaults are 30720 and 56320 bytes. The ceiling for both is the current
        // MaxTilingRQSize, so lowering that setting tightens these bounds.
        return Pair.of(getIntSetting("DefaultAlmostFullRQSize", 30 * 1024, 20 * 1024, getMaxTilingRqSize()),
                       getIntSetting("DefaultFullRQSize", 55 * 1024, 20 * 1024, getMaxTilingRqSize()));
    }
    
    /** Get the large raw scans request sizes that should be used for tiling. */
    public static Pair getLargeRqSizes()
    {
        // The defaults are 307200 and 512000 bytes. The full-size default equals the default
        // MaxTilingRQSize.
        return Pair.of(getIntSetting("LargeAlmostFullRQSize", 300 * 1024, 20 * 1024, getMaxTilingRqSize()),
                       getIntSetting("LargeFullRQSize", 500 * 1024, 20 * 1024, getMaxTilingRqSize()));
    }
    
    /** Get the BaseUrl for tiling requests. */
    public static String getTilingBaseUrl()
    {
        // The default is null, so callers must handle a null URL.
        return getStringSetting("TilingBaseUrl", null);
    }
    
    /** If set, ignore the tiling BaseUrl. */
    public static boolean isTilingBaseUrlIgnored()
    {
        return getBooleanSetting("IgnoreTilingBaseUrl", false);
    }
    
    // timing related constants
    
    /** The maximum amount of time spent waiting for a one-shot location call */
    public static long getOneShotTimeout()
    {
        // In milliseconds: a 10 s default, allowed from 0 to 60 s.
        return getLongSetting("OneShotTimeout", 10 * 1000L, 0L, 60 * 1000L);
    }
    
    /** background scan timeout */
    public static long getBackgroundScanTimeout()
    {
        return getLongSetting("BackgroundScanTimeout", 25 * 1000L, 0L, 60 * 60 * 1000L);
    }
    
    /** length of a sliding window for wifi scans */
    public static long getWifiSlidingWindow()
    {
        return getLongSetting("WifiSlidingWindow", 5 * 1000L, 1 * 1000L, 60 * 1000L);
    }
    
    /** length of a sliding window for cell scans */
    public static long getCellSlidingWindow()
    {
        return getLongSetting("CellSlidingWindow", 20 * 1000L, 1 * 1000L, 60 * 1000L);
    }
    
    // miscellaneous constants
    
    /** Token to identify GoGo inflight SSIDs */
    public static String getGoGoSsidToken()
    {
        return getStringSetting("GoGoSsidToken", "gogoinflight");
    }
    
    /** fall back to MAC locations if no location achieved in specified time */
    public static long getMacFallbackTimeout()
    {
        // The ceiling is Integer.MAX_VALUE widened to long, about 24.8 days in milliseconds.
        return getLongSetting("MacFallbackTimeout", 15 * 1000L, 1L, Integer.MAX_VALUE);
    }
    
    /** NAP limit for wps location calculation */
    public static int getWpsMinNap()
    {
        return getIntSetting("WpsMinNAP", 1, 1, 50);
    }
    
    /** maximum elapsed time */
    public static long getMaxElapsedTime()
    {
        return getLongSetting("MaxElapsedTime", 20 * 1000L, 0L, 5 * 60 * 1000L);
    }
    
    /** how long to remember observed locations */
    public static long getLocationHistoryThreshold()
    {
        return getLongSetting("LocationHistoryThreshold", 40 * 1000L, 0L, 5 * 60 * 1000L);
    }
    
    /** maximum gap time */
    public static long getMaxGapTime()
    {
        return getLongSetting("MaxGapTime", 20 * 1000L, 0L, 5 * 60 * 1000L);
    }
    
    /** maximum virtual AP distance, in meters */
    public static double getMaxVirtualApDistance()
    {
        return getDoubleSetting("MaxVirtualAPDistance", 1000.0, 100.0, 10000.0);
    }
    
    /** lower bound for cell RSSI, default -128 */
    public static int getMinCellRssi()
    {
        return getIntSetting("MinCellRssi", -128, -255, 0);
    }
    
    /** upper bound for cell RSSI, default -32 */
    public static int getMaxCellRssi()
    {
        // The floor is the current MinCellRssi, so this range moves with that setting. The -32
        // default sits above the default floor of -128.
        return getIntSetting("MaxCellRssi", -32, getMinCellRssi(), 0);
    }
    
    /** signal given to a new main cell until a signal event arrives, default -100 */
    public static int getDefaultSignalStrength()
    {
        return getIntSetting("DefaultSignalStrength", -100, getMinCellRssi(), getMaxCellRssi());
    }
    
    /** minCellHpe setting, default 450 */
    public static int getMinCellHpe()
    {
        return getIntSetting("MinCellHPE", 450, 50, 30000);
    }
    
    /** maxCellHpe setting, default 2500 */
    public static int getMaxCellHpe()
    {
        // The allowed range starts at the current MinCellHPE (default 450) and ends at 30000.
        return getIntSetting("MaxCellHPE", 2500, getMinCellHpe(), 30000);
    }
    
    /** defaultCellHpe setting, default 750 */
    public static int getDefaultCellHpe()
    {
        // Both bounds come from the cell HPE settings; with defaults, 750 lies between 450 and
        // 2500.
        return getIntSetting("DefaultCellHPE", 750, getMinCellHpe(), getMaxCellHpe());
    }
    
    /** defaultLacHpe setting, default 100000 */
    public static int getDefaultLacHpe()
    {
        // Only the floor is tied to MinCellHPE. The fixed 200000 ceiling lies above MaxCellHPE's
        // 30000 ceiling.
        return getIntSetting("DefaultLacHPE", 100000, getMinCellHpe(), 200000);
    }
    
    /** define two cells as colocated if they are within this many meters of each other, default 50 */
    public static double getCellColocationThreshold()
    {
        return getDoubleSetting("CellColocationThreshold", 50.0, 10.0, 500.0);
    }
    
    /** cell distance threshold, in meters */
    public static double getCellDistanceThreshold()
    {
        return getDoubleSetting("CellDistanceThreshold", 1200.0, 500.0, 30000.0);
    }
    
    /** largest allowed UMTS CI tolerance */
    public static int getAdjacentUmtsCiTolerance()
    {
        return getIntSetting("AdjacentUmtsCiTolerance", 27, 0, 1000);
    }
    
    /** return the given setting value as a double within the given range */
    protected static double getDoubleSetting(String name, double def, double min, double max)
    {
        // Range handling happens in the settings store; this class only passes the name, default
        // and bounds.
        return settings.getDoubleInRange(name, def, min, max);
    }
    
    /** return the given setting value as a float within the given range */
    protected static float getFloatSetting(String name, float def, float min, float max)
    {
        return settings.getFloatInRange(name, def, min, max);
    }
    
    /** return the given setting value as an int within the given range */
    protected static int getIntSetting(String name, int def, int min, int max)
    {
        return settings.getIntInRange(name, def, min, max);
    }
    
    /** return the given setting value as a long */
    protected static long getLongSetting(String name, long def)
    {
        return settings.getLong(name, def);
    }
    
    /** return the given setting value as a long within the given range */
    protected static long getLongSetting(String name, long def, long min, long max)
    {
        return settings.getLongInRange(name, def, min, max);
    }
    
    /** return the given setting value as a String */
    protected static String getStringSetting(String name, String def)
    {
        // Shorthand for an empty prefix.
        return getStringSetting(name, "", def);
    }
    
    /** return the given setting value as a String, using the given prefix */
    protected static String getStringSetting(String name, String prefix, String def)
    {
        return settings.getStringFrom(name, prefix, def);
    }
    
    /** load settings from Config, that start with the given prefix */
    public static void loadPrefixedSettings(ContextSource context)
    {
        // The prefix is Config's "prefix" entry, or empty when that entry is absent.
        settings.init(context, Config.get("prefix", ""));
    }
    
    /** always returns false */
    public static boolean isFeatureDisabled()
    {
        return false;
    }
    
    /** return the given setting value as a boolean */
    protected static boolean getBooleanSetting(String name, String prefix, boolean def)
    {
        return settings.getBooleanFrom(name, prefix, def);
    }
    
    /** return the given setting value as a boolean */
    protected static boolean getBooleanSetting(String name, boolean def)
    {
        return getBooleanSetting(name, "", def);
    }
    
    /** stationary power std dev threshold */
    public static double getPowerStdDevStationaryThreshold()
    {
        // The int default 2 and ceiling 10 widen to double.
        return getDoubleSetting("PowerStdDevStationaryThreshold", 2, 0.1, 10);
    }
    
    /** stationary AP observation threshold */
    public static double getApObsStationaryThreshold()
    {
        // The default is 32/84, about 0.381.
        return getDoubleSetting("APObsStationaryThreshold", 32.0 / 84.0, 0.1, 1.0);
    }
    
    /** AP observation threshold for low speeds */
    public static double getApObsLowSpeedThreshold()
    {
        // The default is 30/84, about 0.357, just under the stationary default.
        return getDoubleSetting("APObsLowSpeedThreshold", 30.0 / 84.0, 0.1, 1.0);
    }
    
    /** walking vs driving detection threshold on the variance of accelerometer readings */
    public static double getAccelVarianceWalkingThreshold()
    {
        return getDoubleSetting("AccelVarianceWalkingThreshold", 1.0, 0.1, 10.0);
    }
    
    /** stationary smoothing parameters */
    public static long getStationarySmoothingMaxCarryOverTime()
    {
        return getLongSetting("StationarySmoothingMaxCarryOverTime", 15000L, 0L, 60 * 1000L);
    }
    
    /** startup mode timeout for the stationary smoothing */
    public static long getStationarySmoothingStartupModeTimeout()
    {
        return getLongSetting("StationarySmoothingStartupModeTimeout", 20000L, 0L, 60 * 1000L);
    }
    
    // AP observation filtering
    
    /** adaptive distance NAP limit for wps location calculation */
    public static int getAdaptiveDistanceMinNap()
    {
        return getIntSetting("AdaptiveDistanceMinNAP", 3, 1, 5);
    }
    
    /** Distance filter radius for one-shot. */
    public static double getOneShotApFilterRadius()
    {
        return getDoubleSetting("OneShotAPFilterRadius", 225.0, 25.0, 1000.0);
    }
    
    /** Distance filter radius for tracking. */
    public static double getTrackingApFilterRadius()
    {
        return getDoubleSetting("TrackingAPFilterRadius", 75.0, 25.0, 1000.0);
    }
    
    /** Distance filter distance per second. */
    public static double getApFilterDistancePerSecond()
    {
        return getDoubleSetting("APFilterDistancePerSecond", 10.0, 1.0, 100.0);
    }
    
    /** keep at least this many velocity samples */
    public static int getMinVelocitySamples()
    {
        return getIntSetting("MinVelocitySamples", 3, 2, 60);
    }
    
    /** keep at most this many velocity samples */
    public static int getMaxVelocitySamples()
    {
        // Math.max keeps the result at least MinVelocitySamples even when MaxVelocitySamples is
        // set lower: min 10 and max 5 give 10.
        return Math.max(getMinVelocitySamples(), getIntSetting("MaxVelocitySamples", 5, 2, 60));
    }
    
    /** keep at least this many bearing samples */
    public static int getMinBearingSamples()
    {
        return getIntSetting("MinBearingSamples", 3, 2, 60);
    }
    
    /** keep at most this many bearing samples */
    public static int getMaxBearingSamples()
    {
        // Same guard as the velocity samples. Defaults give 21 against a minimum of 3.
        return Math.max(getMinBearingSamples(), getIntSetting("MaxBearingSamples", 21, 2, 60));
    }
    
    // velocity
    
    /** velocity normalization factor */
    public static double getVelocityNormalizationFactor()
    {
        return getDoubleSetting("VelocityNormalizationFactor", 1.8, 0.5, 3.0);
    }
    
    /** max plausible velocity, 150 km/h in m/s */
    public static double getMaxVelocity()
    {
        // The values are km/h divided by 3.6. The 150 km/h default is 41.67 m/s, and the bounds
        // are 100 km/h (27.78 m/s) and 500 km/h (138.89 m/s).
        return getDoubleSetting("MaxVelocity", 41.666666666666664, 27.77777777777778,
                                138.88888888888889);
    }
    
    /** min plausible HPE */
    public static Double getMinHpe()
    {
        // The primitive setting value is boxed into the Double return type.
        return getDoubleSetting("MinHPE", 10.0, 1.0, 1000.0);
    }
    
    /** max plausible HPE */
    public static Double getMaxHpe()
    {
        // Math.max holds the result at or above MinHPE after unboxing it; defaults give 450
        // against 10.
        return Math.max(getMinHpe().doubleValue(), getDoubleSetting("MaxHPE", 450.0, 1.0, 1000.0));
    }
    
    /** HDOP to HPE factor */
    public static Double getHdopToHpe()
    {
        return getDoubleSetting("HdopToHpe", 10.0, 5.0, 100.0);
    }
    
    /** GPS PRN range lower bound */
    public static int getGpsPrnMin()
    {
        return getIntSetting("GpsPrnMin", 1, 0, Integer.MAX_VALUE);
    }
    
    /** GPS PRN range upper bound */
    public static int getGpsPrnMax()
    {
        return getIntSetting("GpsPrnMax", 37, 0, Integer.MAX_VALUE);
    }
    
    /** kalman filter length */
    public static long getGkFilterLength()
    {
        return getLongSetting("GkFilterLength", 8000L, 1000L, 60 * 1000L);
    }
    
    /** stationary kalman filter length */
    public static long getGkStationaryFilterLength()
    {
        return getLongSetting("GkStationaryFilterLength", 10000L, 1000L, 60 * 1000L);
    }
    
    /** GB filter length */
    public static long getGbFilterLength()
    {
        return getLongSetting("GbFilterLength", 6000L, 1000L, 60 * 1000L);
    }
    
    /** Velocity forgetting factor */
    public static double getVelocityForgettingFactor()
    {
        return getDoubleSetting("VelocityForgettingFactor", 0.88, 0.0, 1.0);
    }
    
    /** min walking velocity, km/h converted to m/s */
    public static double getMinWalkingVelocity()
    {
        // The 0.1 to 10 range applies in km/h, before the division. The default of 1 km/h gives
        // about 0.278 m/s, and the bounds give about 0.028 to 2.78 m/s.
        return getDoubleSetting("MinWalkingVelocity", 1.0, 0.1, 10.0) / 3.6;
    }
    
    /** largest allowed LTE CI tolerance */
    public static int getAdjacentLteCiTolerance()
    {
        return getIntSetting("AdjacentLteCiTolerance", 255, 0, 255);
    }
    
    /** adjacentCellHpe, bounded by the min cell HPE and the default LAC HPE */
    public static int getAdjacentCellHpe()
    {
        // The range runs from MinCellHPE to DefaultLacHPE, which is 450 to 100000 with defaults.
        // The default here is 25000.
        return getIntSetting("AdjacentCellHpe", 25000, getMinCellHpe(), getDefaultLacHpe());
    }
    
    // Android Cell API configuration
    
    /**
     * Android only: cell network type update latency
     */
    public static long getCellNetworkTypeUpdateLatency()
    {
        return getLongSetting("CellNetworkTypeUpdateLatency", 100L, 0L, 1000L);
    }
    
    /**
     * Android only: quiet time after which a cell update is required
     */
    public static long getCellApiQuietTimeToRequireCellUpdate()
    {
        return getLongSetting("CellApiQuietTimeToRequireCellUpdate", 60000L, 10000L, 120000L);
    }
    
    /** Android only: timeout for the cell location update */
    public static long getCellUpdateTimeout()
    {
        return getLongSetting("CellUpdateTimeout", 2000L, 100L, 5000L);
    }
    
    /** Android only: How soon to initiate cell api cell update on start */
    public static long getAndroidCellApiInitialUpdateLatency()
    {
        return getLongSetting("AndroidCellApiInitialUpdateLatency", 50L, 100L, 5000L);
    }
    
    // WPS and GPS reuse
    
    /** return the WPS relevance constant */
    public static long getWpsRelevanceThreshold()
    {
        return getLongSetting("WpsRelevanceThreshold", 5000L, 0L, 60 * 1000L);
    }
    
    /** the threshold to fall back to previous GPS */
    public static long getGpsReuseThreshold()
    {
        return getLongSetting("GpsReuseThreshold", 2000L, 0L, 10000L);
    }
    
    /** how far back we remember GPS fixes */
    public static long getGpsHistoryThreshold()
    {
        return getLongSetting("GpsHistoryThreshold", 10000L, 0L, 5 * 60 * 1000L);
    }
    
    /** GPS carry over threshold */
    public static long getGpsCarryOverThreshold()
    {
        return getLongSetting("GpsCarryOverThreshold", 5000L, 0L, 60 * 1000L);
    }
    
    /** threshold to fall back to previous location to continue smoothing */
    public static long getSmoothingThreshold()
    {
        return getLongSetting("SmoothingThreshold", 10000L, 0L, 60 * 1000L);
    }
    
    /** smoothing jump threshold, in meters */
    public static double getSmoothingJumpThreshold()
    {
        return getDoubleSetting("SmoothingJumpThreshold", 1500.0, 500.0, 100000.0);
    }
    
    /** WPS jump threshold, in meters */
    public static double getWpsJumpThreshold()
    {
        return getDoubleSetting("WpsJumpThreshold", 150.0, 50.0, 1000.0);
    }
    
    /** GPS jump threshold, in meters */
    public static double getGpsJumpThreshold()
    {
        return getDoubleSetting("GpsJumpThreshold", 500.0, 50.0, 1000.0);
    }
    
    /** GPS satellite count threshold */
    public static int getGpsSatThreshold()
    {
        return getIntSetting("GpsSatThreshold", 5, 1, 10);
    }
    
    /**
     * HPE floor for untrustworthy GPS returns.
     */
    public static int getUntrustworthyGpsHpeFloor()
    {
        return getIntSetting("UntrustworthyGpsHpeFloor", 85, 0, 500);
    }
    
    /**
     * WPS over zero satellite GPS flag
     */
    public static boolean isWpsOverZeroSatGpsEnabled()
    {
        return getBooleanSetting("WpsOverZeroSatGps", true);
    }
    
    // organic GPS
    
    /** Organic GPS reporting threshold */
    public static int getMinOrganicGpsNsat()
    {
        return getIntSetting("MinOrganicGpsNsat", 3, 0, 6);
    }
    
    /** Organic GPS reporting threshold */
    public static int getMaxOrganicGpsHpe()
    {
        return getIntSetting("MaxOrganicGpsHpe", 999, 0, 999);
    }
    
    /** new AP observation period */
    public static long getScanObservationPeriod()
    {
        return getLongSetting("ScanObservationPeriod", 21 * 1000L, 0L, 60 * 1000L);
    }
    
    /** power std dev observation period */
    public static long getPowerStdDevPeriod()
    {
        return getLongSetting("PowerStdDevPeriod", 11 * 1000L, 0L, 60 * 1000L);
    }
    
    /** accelerometer history length */
    public static long getAccelHistoryThreshold()
    {
        return getLongSetting("AccelHistoryThreshold", 10 * 1000L, 0L, 60 * 1000L);
    }
    
    /** minimum accelerometer period */
    public static long getMinAccelPeriod()
    {
        return getLongSetting("MinAccelPeriod", 200L, 0L, 10 * 1000L);
    }
    
    /** at least this many power readings for stationary detection */
    public static int getMinPowerSamples()
    {
        return getIntSetting("MinPowerSamples", 4, 2, 60);
    }
    
    /** at least this many AP readings for stationary detection */
    public static int getMinApSamples()
    {
        return getIntSetting("MinAPSamples", 4, 2, 60);
    }
    
    /** at least this many accel readings for stationary detection */
    public static int getMinAccelSamples()
    {
        return getIntSetting("MinAccelSamples", 20, 2, 200);
    }
    
    /** maximum retry-after time */
    public static long getMaxRetryAfter()
    {
        // The default is 12 hours (43200000 ms), and the ceiling is 7 days.
        return getLongSetting("MaxRetryAfter", 12 * 60 * 60 * 1000L, 0L, 7 * 24 * 60 * 60 * 1000L);
    }
    
    /** padded network allowed period */
    public static long getNetworkAllowedPadding()
    {
        return getLongSetting("NetworkAllowedPadding", 5 * 60 * 1000L, 0L, 60 * 60 * 1000L);
    }
    
    // RQ limiting in background
    /**
     * true unless we are running on Android API level 21 or later;
     * the ForceNetworkInBackground setting can be used to override this behavior.
     */
    public static boolean shouldForceNetworkInBackground()
    {
        // Off Android, or below API 21, this is true and the setting is not read.
        // ForceNetworkInBackground only matters on API 21 or later.
        return !isAndroid21OrLater() || getBooleanSetting("ForceNetworkInBackground", false);
    }
    
    /**
     * returns if we are running on Android API level 21 or later.
     * if we are running on another platform, this method returns false.
     */
    public static boolean isAndroid21OrLater()
    {
        // Short-circuits, so the OS version is parsed only on Android.
        return isAndroidPlatform() && getAndroidApiLevel() >= 21;
    }
    
    // cell only search issues
    
    /** cell scan padding */
    public static long getCellScanPadding()
    {
        return getLongSetting("CellScanPadding", 5 * 1000L, 0L, 60 * 60 * 1000L);
    }
    
    /** Rate for sampling cell only */
    public static long getCellOnlySampleRate()
    {
        // The range tops out at the current CellScanPadding (default 5000 ms). A padding of 0
        // leaves a range of only 0.
        return getLongSetting("CellOnlySampleRate", 1 * 1000L, 0, getCellScanPadding());
    }
    
    /** organic wifi sample period */
    public static long getWifiOrganicSamplePeriod()
    {
        return getLongSetting("WifiOrganicSamplePeriod", 60 * 60 * 1000L, 0L, 24 * 7 * 60 * 60 * 1000L);
    }
    
    /** max age delta of organic GPS fixes, in milliseconds */
    public static long getMaxOrganicGpsAgeDelta()
    {
        return getLongSetting("MaxOrganicGpsAgeDelta", 30 * 1000L, 1 * 1000L, 60 * 60 * 1000L);
    }
    
    // cache maximum sizes
    
    /** AP cache max size */
    public static int getApCacheMaxSize()
    {
        return getIntSetting("APCacheMaxSize", 50, 1, 10000);
    }
    
    /** cell cache max size */
    public static int getCellCacheMaxSize()
    {
        return getIntSetting("CellCacheMaxSize", 50, 1, 10000);
    }
    
    /** AP MAC blacklist max size */
    public static int getMacBlacklistMaxSize()
    {
        return getIntSetting("MACBlacklistMaxSize", 256, 1, 10000);
    }
    
    /** cell blacklist max size */
    public static int getCellBlacklistMaxSize()
    {
        return getIntSetting("CellBlacklistMaxSize", 256, 1, 10000);
    }
    
    /** remote location cache max size */
    public static int getRemoteCacheMaxSize()
    {
        return getIntSetting("RemoteCacheMaxSize", 60, 0, 10000);
    }
    
    /** max age of remote cache entries without location, millis */
    public static long getRemoteCacheNoLocationMaxAge()
    {
        // The default is 7 days, 604800000 ms, and the ceiling is Long.MAX_VALUE.
        return getLongSetting("RemoteCacheNoLocationMaxAge", 7 * 24 * 3600 * 1000L, 1L, Long.MAX_VALUE);
    }
    
    /** remote cache refresh threshold, millis */
    public static long getRemoteCacheRefreshThreshold()
    {
        return getLongSetting("RemoteCacheRefreshThreshold", 7 * 24 * 3600 * 1000L, 1L, Long.MAX_VALUE);
    }
    
    // geofence thresholds
    
    /** geofence radius floor */
    public static int getGeofenceRadiusFloor()
    {
        return getIntSetting("GeofenceRadiusFloor", 10, 1, Integer.MAX_VALUE);
    }
    
    /** geofence period floor */
    public static int getGeofencePeriodFloor()
    {
        return getIntSetting("GeofencePeriodFloor", 500, 1, Integer.MAX_VALUE);
    }
    
    /** -1: full containment mode, otherwise overlap threshold percentage */
    public static int getGeofenceOverlapThresholdAdequate()
    {
        // The default, -1, is also the floor and selects full containment.
        return getIntSetting("GeofenceOverlapThresholdAdequate", -1, -1, 100);
    }
    
    /** -1: full containment mode, otherwise containment threshold percentage */
    public static int getGeofenceOverlapThresholdNonAdequate()
    {
        return getIntSetting("GeofenceOverlapThresholdNonAdequate", 90, -1, 100);
    }
    
    /** WKT minimum size */
    public static int getGeofenceWktMinSize()
    {
        return getIntSetting("GeofenceWktMinSize", 75, 0, 1000);
    }
    
    /** WKT max size for simple filtering */
    public static int getGeofenceWktSimpleMaxSize()
    {
        return getIntSetting("GeofenceWktSimpleMaxSize", 200, 0, 1000);
    }
    
    /** WKT overlap threshold percentage */
    public static int getGeofenceOverlapThresholdWktAdequate()
    {
        return getIntSetting("GeofenceOverlapThresholdWktAdequate", 20, -1, 100);
    }
    
    /** WKT overlap threshold percentage */
    public static int getGeofenceOverlapThresholdWktNonAdequate()
    {
        return getIntSetting("GeofenceOverlapThresholdWktNonAdequate", 90, -1, 100);
    }
    
    /**
     * Maximum average movement speed, 0.05 km/h in m/s
     */
    public static double getGeofenceMaxAvgSpeed()
    {
        // The values are km/h divided by 3.6. The 0.05 km/h default is 0.0139 m/s, and the bounds
        // are 0.001 km/h and 1 km/h.
        return getDoubleSetting("GeofenceMaxAvgSpeed", 0.013888888888888888, 0.0002777777777777778,
                                0.2777777777777778);
    }
    
    /**
     * Maximum travel time
     */
    public static long getGeofenceMaxTravelTime()
    {
        return getLongSetting("GeofenceMaxTravelTime", 1 * 60 * 60 * 1000L, 1L, Integer.MAX_VALUE);
    }
    
    /**
     * Minimum cell HPE for geofencing
     */
    public static int getGeofenceMinCellHpe()
    {
        // The default is 20000 and the ceiling 100000. The floor follows MinCellHPE.
        return getIntSetting("GeofenceMinCellHpe", 2 * 10 * 1000, getMinCellHpe(), 10 * 10 * 1000);
    }
    
    /** overlap ratio multiplier for WPS fences */
    public static double getGeofenceWifiHpeOverlapFactor()
    {
        return getDoubleSetting("GeofenceWifiHpeOverlapFactor", 0.4, 0.1, 10.0);
    }
    
    /** max walking velocity, km/h converted to m/s */
    public static double getMaxWalkingVelocity()
    {
        return Math.max(getMinWalkingVelocity(), getDoubleSetting("MaxWalkingVelocity", 8.0, 0.1, 10) / 3.6);
    }
    
    /** low velocity, km/h converted to m/s */
    public static double getLowVelocity()
    {
        // The 2 km/h default gives about 0.556 m/s.
        return getDoubleSetting("LowVelocity", 2.0, 0.1, 10.0) / 3.6;
    }
    
    /** max stationary velocity, km/h converted to m/s */
    public static double getMaxStationaryVelocity()
    {
        // The range starts at -1 km/h, about -0.278 m/s after dividing. The 8 km/h default gives
        // about 2.22 m/s.
        return getDoubleSetting("MaxStationaryVelocity", 8, -1, 15.0) / 3.6;
    }
    
    /** max stationary smoothing velocity, divided by 3.6 */
    public static double getMaxStationarySmoothingVelocity()
    {
        return getDoubleSetting("MaxStationarySmoothingVelocity", WpsConfig.getMaxStationaryVelocity() * 3.6, -1,
                                15.0) / 3.6;
    }
    
    /** default stationary smoothing velocity, km/h converted to m/s */
    public static double getDefaultSmoothingVelocity()
    {
        // The default is 0, so this gives 0 m/s unless the setting is present.
        return getDoubleSetting("DefaultSmoothingVelocity", 0, -1, 15.0) / 3.6;
    }
    
    /**
     * Maximum number of pending remote location requests
     */
    public static int getMaxRemotePending()
    {
        return getIntSetting("MaxRemotePending", 2, 0, 100);
    }
    
    /**
     * Fallback probability for fuzzy AP matching
     */
    public static float getFuzzyApMatchFallbackProbability()
    {
        // The value is read as a double and narrowed to float. The range is 0 to 0.8, and the
        // default is 0.
        return (float) getDoubleSetting("FuzzyAPMatchFallbackProbability", 0.0, 0.0, 0.8);
    }
    
    /** How long to keep off after an unauthorized remote request */
    public static long getRemoteUnauthorizedTimeout()
    {
        return getLongSetting("RemoteUnauthorizedTimeout", 60 * 60 * 1000L, 0L, 24 * 60 * 60 * 1000L);
    }
    
    // Parameters for taking wifi scans
    
    /** wifi state change timeout */
    public static long getWifiStateChangeTime()
    {
        return getLongSetting("WifiStateChangeTime", 5000L, 1000L, 60000L);
    }
    
    /** wifi max scan length in millis */
    public static long getWifiMaxScanLength()
    {
        return getLongSetting("WifiMaxScanLength", 5000L, 1000L, 60000L);
    }
    
    /** max failed scan time */
    public static long getMaxFailedScanTime()
    {
        // No range check here: any long the store yields passes through.
        return getLongSetting("MaxFailedScanTime", 10000L);
    }
    
    /** max wifi enabling time, at most the max failed scan time minus 200 ms */
    public static long getMaxWifiEnablingTime()
    {
        // The default comes from the failed-scan time: 10000 - 200 = 9800 ms. Math.max keeps it
        // from going negative when MaxFailedScanTime is under 200; for example, 150 gives 0.
        final long defVal = Math.max(getMaxFailedScanTime() - 200, 0L);
        // The derived default is also the ceiling, so the allowed range ends at the derived value.
        return getLongSetting("MaxWifiEnablingTime", defVal, 0, defVal);
    }
    
    // GPS parameters
    
    /** Maximum amount of time in milliseconds between normal tracking events */
    public static long getMaxTrackingPeriod()
    {
        return getLongSetting("MaxTrackingPeriod", 20000L, 0L, 60000L);
    }
    
    /** Length of time before a GPS event to keep for tracking calculations */
    public static long getGpsTrackingPeriod()
    {
        return getLongSetting("GpsTrackingPeriod", 1000L, 0L, 30000L);
    }
    
    /** Passive GPS reporting period (in milliseconds). 0 disables passive GPS. */
    public static long getPassiveGpsPeriod()
    {
        return getLongSetting("PassiveGpsPeriod", 0L, 0L, 60 * 60 * 1000L);
    }
    
    /**
     * Passive GPS reporting distance threshold in meters.
     */
    public static float getPassiveGpsDistanceThreshold()
    {
        return getFloatSetting("PassiveGpsDistanceThreshold", 0, 0, 1000);
    }
    
    /** During tracking on external power, scan in intervals of this many milliseconds */
    public static long getExtPowerTrackingWifiPeriod()
    {
        return getLongSetting("ExtPowerTrackingWifiPeriod", 1 * 1000L, 100L, 60 * 1000L);
    }
    
    /** During backgrounded tracking on external power, scan in intervals of this many milliseconds */
    public static long getExtPowerBackgroundWifiPeriod()
    {
        // The default and the ceiling are both one day, 86400000 ms.
        return getLongSetting("ExtPowerBackgroundWifiPeriod", 24 * 60 * 60 * 1000L, 1000L,
                              24 * 60 * 60 * 1000L);
    }
    
    /** Time in milliseconds to stop previous tracking session. */
    public static long getTrackingResetTime()
    {
        return getLongSetting("TrackingResetTime", 10000L, 3000L, 60000L);
    }
    
    /** Timeout for newly received GPS location (in milliseconds) */
    public static long getTrackingGpsCarryOverThreshold()
    {
        return getLongSetting("TrackingGpsCarryOverThreshold", 2000L, 0L, 60000L);
    }
    
    /** Timeout after which the last received GPS location is retained (in milliseconds) */
    public static long getTrackingGpsHistoryThreshold()
    {
        return getLongSetting("TrackingGpsHistoryThreshold", 20000L, 0L, 60000L);
    }
    
    /** Timeout for the recent WLAN calculations that are reused for consecutive WLAN calculations */
    public static long getTrackingWpsHistoryThreshold()
    {
        return getLongSetting("TrackingWpsHistoryThreshold", 20000L, 0L, 60000L);
    }
    
    /** Minimum entries for reusing recent WLAN calculations in consecutive calculations */
    public static int getTrackingWpsHistoryMinEntries()
    {
        return getIntSetting("TrackingWpsHistoryMinEntries", 4, 0, 60);
    }
    
    /** Maximum time out for the background GPS location fetching */
    public static long getBackgroundGpsTimeout()
    {
        return getLongSetting("BackgroundGpsTimeout", 2 * 60 * 1000L, 1000L, 60 * 60 * 1000L);
    }
    
    /** Time the GPS service is stopped after acquiring a GPS fix */
    public static long getBackgroundGpsOffTime()
    {
        return getLongSetting("BackgroundGpsOffTime", 2 * 60 * 1000L, 0L, 60 * 60 * 1000L);
    }
    
    /** Delay before the background GPS service is started */
    public static long getBackgroundGpsStartDelay()
    {
        return getLongSetting("BackgroundGpsStartDelay", 10 * 1000L, 0L, 60L * 1000L);
    }
    
    /** Retry After fudge */
    public static long getRetryAfterFudge()
    {
        return getLongSetting("RetryAfterFudge", 5 * 60 * 1000L, 0L, 60L * 60L * 1000L);
    }
    
    /** name of the network provider */
    public static String getNetworkProviderName()
    {
        return getStringSetting("NetworkProviderName", "network");
    }
    
    /** LTE band exception flag */
    public static boolean isLteBandExceptionEnabled()
    {
        return getBooleanSetting("EnableLteBandException", false);
    }
    
    /** LTE band class name to check */
    public static String getLteBandClassName()
    {
        return getStringSetting("LteBandClassName", "android.telephony.NwLocationSupport");
    }
    
    /** LTE band method name */
    public static String getLteBandMethodName()
    {
        return getStringSetting("LteBandMethodName", "getLteBand");
    }
    
    /** LTE MCC-MNC for the exceptional case */
    public static Pair getLteExceptionMccMnc()
    {
        // Each code is bounded to 0..999, the three-digit range of MCC and MNC. The defaults are
        // 440 and 20.
        return Pair.of(getIntSetting("LteExceptionMcc", 440, 0, 999),
                       getIntSetting("LteExceptionMnc", 20, 0, 999));
    }
    
    /** LTE MCC-MNC override */
    public static Pair getLteOverrideMccMnc()
    {
        return Pair.of(getIntSetting("LteOverrideMcc", 440, 0, 999), getIntSetting("LteOverrideMnc", 0, 0, 999));
    }
    
    /** LTE band for the exceptional case */
    public static int getLteExceptionBand()
    {
        return getIntSetting("LteExceptionBand", 3, 1, 99);
    }
    
    /**
     * This is an exact, case-sensitive match. Calling equals on the literal gives false for a null
     * platform name instead of throwing.
     */
    private static boolean isAndroidPlatform()
    {
        return "android".equals(platformInfo.getPlatform());
    }
    
    /** the OS version parsed as an API level, or -1 if it is not a number */
    private static int getAndroidApiLevel()
    {
        try
        {
            // Any non-numeric version, such as "5.0", ends in the catch. Integer.parseInt also
            // throws NumberFormatException for null.
            return Integer.parseInt(platformInfo.getOsVersion());
        }
        catch (final NumberFormatException e)
        {
            // -1 fails every API-level comparison, so an unparsable version never counts as API 21
            // or 26 or later.
            return -1;
        }
    }
    
    // confidence factors for GPS and cell
    
    /** Overlap ratio confidence multiplier for GPS fences */
    public static double getGeofenceGpsHpeOverlapFactor()
    {
        return getDoubleSetting("GeofenceGpsHpeOverlapFactor", 1.0, 0.1, 10.0);
    }
    
    /** Overlap ratio confidence multiplier for cell fences */
    public static double getGeofenceXpsHpeOverlapFactor()
    {
        return getDoubleSetting("GeofenceXpsHpeOverlapFactor", 1, 0.1, 10.0);
    }
    
    /** Time window that limits last location time to fire IN events */
    public static long getGeofenceLastLocationWindow()
    {
        return getLongSetting("GeofenceLastLocationWindow", 0L, 0L, 60 * 60 * 1000L);
    }
    
    public static boolean isMockLocationEnabled()
    {
        return getBooleanSetting("MockLocationEnabled", false);
    }
    
    public static boolean isWifiLocationEnabled()
    {
        return getBooleanSetting("WifiLocationEnabled", true);
    }
    
    public static boolean isCellLocationEnabled()
    {
        return getBooleanSetting("CellLocationEnabled", true);
    }
    
    public static boolean isGpsLocationEnabled()
    {
        return getBooleanSetting("GpsLocationEnabled", true);
    }
    
    public static boolean isOverrideWifiConnected()
    {
        return getBooleanSetting("OverrideWifiConnected", false);
    }
    
    public static boolean isWifiConnected()
    {
        return getBooleanSetting("WifiConnected", false);
    }
    
    public static boolean isOverridePowerSource()
    {
        return getBooleanSetting("OverridePowerSource", false);
    }
    
    public static String getPowerSource()
    {
        // The default is the string form of PowerSource.UNKNOWN.
        return getStringSetting("PowerSource", PowerSource.UNKNOWN.toString());
    }
    
    /**
     * Google Location flag, only on Android API level 26 or later
     */
    public static boolean isGoogleLocationEnabled()
    {
        // Off Android, or below API 26, this is false and the setting is not read.
        return isAndroid26OrLater() && getBooleanSetting("GoogleLocationEnabled", true);
    }
    
    /**
     * Google Geofencing flag, only on Android API level 26 or later
     */
    public static boolean isGoogleGeofencingEnabled()
    {
        // Gated the same way as isGoogleLocationEnabled.
        return isAndroid26OrLater() && getBooleanSetting("GoogleGeofencingEnabled", true);
    }
    
    /**
     * Google Location Restarting flag
     */
    public static boolean isGoogleLocationRestartEnabled()
    {
        return getBooleanSetting("GoogleLocationRestartEnabled", true);
    }
    
    /**
     * Delay in millis for restarting Google Location Service
     */
    public static long getGoogleLocationRestartDelay()
    {
        return getLongSetting("GoogleLocationRestartDelay", 5 * 1000L, 0L, 60 * 1000L);
    }
    
    /**
     * check if platform is Android and api version is at least 26.
     * default is false for other platforms.
     */
    public static boolean isAndroid26OrLater()
    {
        return isAndroidPlatform() && getAndroidApiLevel() >= 26;
    }
    
    public static boolean isLogEnabled()
    {
        // Passes "xps.log" as the prefix argument instead of the empty prefix that the
        // two-argument overload uses.
        return getBooleanSetting("LogEnabled", "xps.log", false);
    }
    
    public static String getLogLevel()
    {
        return getStringSetting("LogLevel", "xps.log.level", "DEBUG");
    }
    
    public static String getLogType()
    {
        return getStringSetting("LogType", "xps.log.type", "BUILT_IN");
    }
    
    public static String getLogFilePath()
    {
        return getStringSetting("LogFilePath", "xps.log.path", "wpslog.txt");
    }
    
    public static boolean isEventLogEnabled()
    {
        return getBooleanSetting("EventLogEnabled", "xps.elog", false);
    }
    
    public static String getEventLogFilePath()
    {
        return getStringSetting("EventLogFilePath", "xps.elog.path", "wpslog.json");
    }
    
    /** Check if xps in replay mode */
    public static boolean isReplayModeEnabled()
    {
        return getBooleanSetting("ReplayModeEnabled", false);
    }
    
    public static String getNtpServerUrl()
    {
        return getStringSetting("NtpServerUrl", "");
    }
    
    public static long getNtpTimeout()
    {
        // The int 5000 widens to long, and there is no range check.
        return getLongSetting("NtpTimeout", 5 * 1000);
    }
    
    // Location Provider enhancements
    
    /** Custom Location Provider Settings flag */
    public static boolean isCustomLocationProviderSettingsEnabled()
    {
        return getBooleanSetting("EnableCustomLocationProviderSettings", false);
    }
    
    // gzip compression
    
    /** If enabled RQ BODY will be gzip compressed */
    public static boolean isHttpRqCompressionEnabled()
    {
        return getBooleanSetting("EnableHttpRqCompression", true);
    }
    
    /** If enabled HTTP responses reply with gzip compressed body */
    public static boolean isHttpRsCompressionEnabled()
    {
        return getBooleanSetting("EnableHttpRsCompression", true);
    }
    
    /** HTTP requests body smaller than this will NOT be compressed */
    public static int getMinHttpRqSizeToCompress()
    {
        // 1 << 20 is 1048576 bytes; the default is 1024.
        return getIntSetting("MinHttpRqSizeToCompress", 1024, 0, 1 << 20);
    }
    
    // Tiling system configurations
    
    /** max number of tile files can be opened simultaneously */
    public static int getMaxOpenedFiles()
    {
        // The default of 81 matches the ceiling of MaxMainTileSetSize.
        return getIntSetting("MaxOpenedFiles", 81, 1, 1024);
    }
    
    public static double getCellTileSizeRatio()
    {
        return getDoubleSetting("CellTileSizeRatio", 0.1, 0.0, 1.0);
    }
    
    public static double getCellTileSizePerSessionRatio()
    {
        return getDoubleSetting("CellTileSizePerSessionRatio", 1.0, 0.0, 10.0);
    }
    
    public static int getMaxNumCellTilesPerTypePerSession()
    {
        return getIntSetting("MaxNumCellTilesPerTypePerSession", 1, 0, 50);
    }
    
    /** Maximum number of failed CELL only RQ attempts. */
    public static int getMaxFailedCellOnlyRqAttempts()
    {
        return getIntSetting("MaxFailedCellOnlyRqAttempts", 3, 0, Integer.MAX_VALUE);
    }
    
    /**
     * Time period to collect failed cell only requests, in millisecond.
     */
    public static long getFailedCellOnlyRqTimeout()
    {
        return getLongSetting("FailedCellOnlyRqTimeout", 60 * 60 * 1000L, 0L, 24 * 60 * 60 * 1000L);
    }
    
    /** Period for RQ reporting while tiling is enabled, in millisecond */
    public static long getExtPowerWifiTilingRqPeriod()
    {
        // The default is one hour, the floor 15 minutes and the ceiling one day.
        return getLongSetting("ExtPowerWifiTilingRQPeriod", 60 * 60 * 1000L, 15 * 60 * 1000L,
                              24 * 60 * 60 * 1000L);
    }
    
    /** main tile set size (4-81) */
    public static int getMaxMainTileSetSize()
    {
        // The default of 4 is also the floor.
        return getIntSetting("MaxMainTileSetSize", 4, 4, 81);
    }
    
    public static int getMaxMainTileNeighborsToOpen()
    {
        final int max = getMaxOpenedFiles();
        final int num = getMaxMainTileSetSize();
        // Integer division sets the default. With defaults, (81 - 4) / 4 = 19, so 19. With
        // MaxMainTileSetSize 9, (81 - 9) / 9 = 8. With 81, (81 - 81) / 81 = 0, so the floor of 8
        // from Math.max applies. The allowed range runs from 1 up to the current MaxOpenedFiles.
        return getIntSetting("MaxMainTileNeighborsToOpen", Math.max(8, (max - num) / num), 1, max);
    }
    
    /** Time interval between two consecutive tiles update. Default is 24 hours. */
    public static long getTileUpdateMinInterval()
    {
        // The default is one day, and the ceiling 14 days (1209600000 ms).
        return getLongSetting("TileUpdateMinInterval", 24 * 60 * 60 * 1000L, 0L, 14 * 24 * 60 * 60 * 1000L);
    }
    
    /** Max amount of tiles to download on a WiFi network. */
    public static int getMaxTilesToDownloadOnWifi()
    {
        // The default is the top of the range, Integer.MAX_VALUE.
        return getIntSetting("MaxTilesToDownloadOnWifi", Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
    }
    
    /** Max amount of tiles to download on a Carrier network. */
    public static int getMaxTilesToDownloadOnCell()
    {
        return getIntSetting("MaxTilesToDownloadOnCell", 1, 0, Integer.MAX_VALUE);
    }
    
    public static int getScanCacheSize()
    {
        // All three values follow MaxTilingRQSize. With defaults, 512000 / 128 = 4000 is both the
        // default and the floor, and 512000 * 6 / 128 = 24000 is the ceiling. The 512000 ceiling
        // on MaxTilingRQSize keeps the product at most 3072000, well inside int.
        return getIntSetting("ScanCacheSize", getMaxTilingRqSize() / 128,
                             getMaxTilingRqSize() / 128, getMaxTilingRqSize() * 6 / 128);
    }
    
    public static int getGpsCollapsingTileIdLevel()
    {
        return getIntSetting("GpsCollapsingTileIdLevel", 7, 4, 12);
    }
    
    /** GPS collapsing average speed threshold */
    public static double getGpsCollapsingAvgSpeedThreshold()
    {
        return getDoubleSetting("GpsCollapsingAvgSpeedThreshold", 0.5, 0.0, 5.5);
    }
    
    /** history collapsing windows */
    public static long getHistoryCollapsingApSmallerWindow()
    {
        return getLongSetting("HistoryCollapsingApSmallerWindow", 1000L, 0, 60 * 1000L);
    }
    
    public static long getHistoryCollapsingApWiderWindow()
    {
        return getLongSetting("HistoryCollapsingApWiderWindow", 30 * 1000L, 0, 60 * 1000L);
    }
    
    public static long getHistoryCollapsingCellWindow()
    {
        return getLongSetting("HistoryCollapsingCellWindow", 30 * 1000L, 0, 60 * 1000L);
    }
    
    /** NSAT and HPE thresholds for history collapsing */
    public static double getHistoryCollapsingAvgNsatThreshold()
    {
        return getDoubleSetting("HistoryCollapsingAvgNsatThreshold", 2.0, 0, 10.0);
    }
    
    public static double getHistoryCollapsingAvgHpeThreshold()
    {
        return getDoubleSetting("HistoryCollapsingAvgHPEThreshold", 10.0, 0, 100.0);
    }
}
