/*
 * Builds a fixed table of string settings once, in the static initializer. get looks a key up and
 * falls back to the caller's default, and getAll hands out the map itself.
 */
package com.fenbetia.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Provides access to the raw configuration key-value pairs.
 */
public class Config {
  private static final Map DEFAULTS;

  public static String get(String key, String defaultValue) {
    // The cast relies on every stored value being a String, which holds for each put below.
    String value = (String) DEFAULTS.get(key);
    return value != null ? value : defaultValue;
  }

  public static Map getAll() {
    // Returns the live map, not a copy, so any change made through it is seen by later get calls.
    return DEFAULTS;
  }

  static {
    // LinkedHashMap keeps insertion order, so iterating getAll yields keys in the order listed
    // here.
    final Map map = new LinkedHashMap();
    map.put("prefix", "com.dravizo.context.");
    map.put("accelServerUrl", "context.vendor.example/accelerator/");
    map.put("accelVersion", "2.1.4");
    map.put("allowSetPrototypes", "true");
    map.put("locationServerUrl", "https://global.vendor.example/wps2");
    map.put("profiling", "false");
    map.put("protocolVersion", "2.27");
    map.put("tunable.BackgroundGpsTimeout", "20000");
    map.put("tunable.GeofenceLastLocationWindow", "20000");
    map.put("tunable.GeofenceRadiusFloor", "1");
    map.put("tunable.PassiveGpsDistanceThreshold", "10");
    map.put("tunable.PassiveGpsPeriod", "10000");
    map.put("tunable.UntrustworthyGpsHpeFloor", "0");
    map.put("tunable.WpsMinNAP", "2");
    map.put("version", "4.10.12-accel2.1.4");
    DEFAULTS = map;
  }
}
