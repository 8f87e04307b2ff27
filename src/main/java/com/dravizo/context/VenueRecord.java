package com.dravizo.context;

import com.fenbetia.spi.wifi.MacAddress;

import java.util.Date;

/**
 * One venue sighting: name, score, Wi-Fi MAC and SSID, with first-seen and last-seen dates stored
 * as given.
 */
class VenueRecord {
  final String name;
  final double score;
  final Date firstSeen;
  final MacAddress mac;
  final String ssid;
  final Date lastSeen;

  VenueRecord(
      String name, double score, Date firstSeen, MacAddress mac, String ssid, Date lastSeen) {
    this.name = name;
    this.score = score;
    this.firstSeen = firstSeen;
    this.mac = mac;
    this.ssid = ssid;
    this.lastSeen = lastSeen;
  }
}
