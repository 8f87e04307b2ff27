package com.dravizo.context;

import com.fenbetia.spi.wifi.MacAddress;

import java.util.Date;

/**
 * One venue sighting: spatial id, hpe and time, with the Wi-Fi BSSID, SSID and Wi-Fi time stored
 * as given.
 */
class VenueRecord {
  final String spatialId;
  final double hpe;
  final Date time;
  final MacAddress bssid;
  final String ssid;
  final Date wifiTime;

  VenueRecord(
      String spatialId, double hpe, Date time, MacAddress bssid, String ssid, Date wifiTime) {
    this.spatialId = spatialId;
    this.hpe = hpe;
    this.time = time;
    this.bssid = bssid;
    this.ssid = ssid;
    this.wifiTime = wifiTime;
  }
}
