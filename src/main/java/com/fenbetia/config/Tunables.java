/*
 * Resolves named settings once, at class initialization, into static final fields. Each field asks
 * Config for its key and uses the default given here only when Config has no entry. Typed helpers
 * parse the strings into booleans and longs, and describe renders a selection of the resolved
 * values. Config entries override these defaults: protocolVersion resolves to "2.27" and profiling
 * to false, although the defaults given here are "2.26" and true.
 */
package com.fenbetia.config;

import com.fenbetia.util.Assertions;

/**
 * Tunable parameters.  This class exports access to a set of named properties, read from {@link Config}.
 */
public final class Tunables {
  /**
   * Private, so the class only serves static fields and methods.
   */
  private Tunables() {
  }

  /**
   * Config supplies "version", so the empty default here is not used.
   */
  public static final String version = getString("version", "");
  public static final String protocolVersion = getString("protocolVersion", "2.26");
  /**
   * Config holds "true" for this key, giving true.
   */
  public static final boolean allowSetPrototypes = getBoolean("allowSetPrototypes", false);

  // Logging
  public static final boolean logInternal = getBoolean("log.internal", false);
  /**
   * Keys missing from Config use the default given here, so "log.tag" resolves to
   * "com.fenbetia.xps".
   */
  public static final String logTag = getString("log.tag", "com.fenbetia.xps");

  // Wifi
  public static final boolean wifiForceEnable = getBoolean("wifi.forceEnable", false);
  /**
   * This key is absent from Config, so the default true applies.
   */
  public static final boolean wifiDisableIfConnected = getBoolean("wifi.disableIfConnected", true);
  public static final String wifiTestFile = getString("wifi.testFile", "/sdcard/test_wifi.gz");
  /**
   * A null default means this field stays null unless Config adds the key; describe then prints
   * "null".
   */
  public static final String wifiScanResultsMethod = getString("wifi.getScanResultsMethod", null);

  // Cell
  public static final boolean cellCdmaEnabled = getBoolean("cell.cdma.enabled", false);
  /**
   * A path string passed through unchanged; no file is touched here.
   */
  public static final String cellTestFile = getString("cell.testFile", "/sdcard/test_cell.gz");

  // Power
  public static final String powerTestFile = getString("power.testFile", "/sdcard/test_power.txt");

  // Provider
  public static final String locationProviderTestFile = getString("locationProvider.testFile", "/sdcard/test_@provider@.gz");

  // GPS
  public static final long gpsNoSatIgnorePeriod = getLong("gps.noSatIgnorePeriod", 2000);
  /**
   * Absent from Config, so the default false applies.
   */
  public static final boolean gpsLogStatus = getBoolean("gps.logStatus", false);

  // Profiling
  public static final boolean profiling = getBoolean("profiling", true);

  /**
   * Assertions.isEnabled() is evaluated on each call, unlike the fields, which are fixed at class
   * initialization.
   */
  public static String describe() {
    return "[" + "version=" + version + ", "
        + "protocolVersion=" + protocolVersion + ", "
        + "debug=" + Assertions.isEnabled() + ", "
        + "allowSetPrototypes=" + allowSetPrototypes + ", "
        + "internalLogEnabled=" + logInternal + ", "
        + "forceEnableWifi=" + wifiForceEnable + ", "
        + "disableWifiIfConnected=" + wifiDisableIfConnected + ", "
        + "getScanResultsMethod=" + wifiScanResultsMethod + ", "
        + "noSatIgnorePeriod=" + gpsNoSatIgnorePeriod + ", "
        + "logGpsStatus=" + gpsLogStatus + ", "
        + "profiling=" + profiling + ']';
  }

  private static String getString(String key, String defaultValue) {
    return Config.get(key, defaultValue);
  }

  private static boolean getBoolean(String key, boolean defaultValue) {
    // parseBoolean yields true only for "true", ignoring case; any other stored text, such as "1"
    // or "yes", gives false even when the default is true.
    return Boolean.parseBoolean(Config.get(key, Boolean.toString(defaultValue)));
  }

  private static long getLong(String key, long defaultValue) {
    try {
      // The default is turned into a string so that a missing key and a present key share one
      // parse path.
      return Long.parseLong(Config.get(key, Long.toString(defaultValue)));
    } catch (NumberFormatException e) {
      // A malformed stored value falls back to the default; for example, "2s" for
      // gps.noSatIgnorePeriod gives 2000.
      return defaultValue;
    }
  }

  // Preferences, scripts and tiling
  public static final String prefName = getString("pref.name", "locprefs");
  /**
   * These fields come after the helper methods but still initialize in textual order at class
   * load. None of them reads another field, so their order doesn't matter.
   */
  public static final boolean prefUseSystemProp = getBoolean("pref.useSystemProp", false);
  public static final boolean prefUseFileProp = getBoolean("pref.useFileProp", false);
  /**
   * Null default: stays null unless Config gains the key.
   */
  public static final String prefPropFilePath = getString("pref.propFilePath", null);
  public static final String prefExtPropFilePath = getString("pref.extPropFilePath", null);
  public static final String locationScript = getString("location.script", "test/data/LocationDeterminationAlgorithmTest.txt");
  public static final String positioningFileScript = getString("positioningFile.script", "test/data/ConsoleCompressedFileReaderTest.txt");
  public static final String powerManagerScript = getString("powerManager.script", "test/data/PowerManagerTest.txt");
  public static final String tilingDir = getString("tiling.dir", "tiling");
}
