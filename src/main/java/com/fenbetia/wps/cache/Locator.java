/*
 * Mirrors the LocationDatabase lookups, but each method resolves one Wi‑Fi or cell identity from
 * data read through the supplied BitReader. It returns a Hit, an Observation or, for getPosition,
 * a Pair.
 */
package com.fenbetia.wps.cache;

import com.fenbetia.spi.cell.GsmCellIdentity;
import com.fenbetia.spi.cell.LteCellIdentity;
import com.fenbetia.spi.cell.UmtsCellIdentity;
import com.fenbetia.spi.wifi.MacAddress;
import com.fenbetia.util.Pair;

public interface Locator {
  Hit getWifiHit(MacAddress mac, BitReader buffer);

  Observation getCellHit(GsmCellIdentity cell, BitReader buffer);

  Observation getBeaconHit(LteCellIdentity cell, long beaconId, long bssid, BitReader buffer);

  Observation getTowerHit(UmtsCellIdentity cell, long upsc1, long upsc2, BitReader buffer);

  Hit getFallbackHit(MacAddress fallback, BitReader buffer);

  Pair getPosition(MacAddress wifiAddress, BitReader bufferFactory) throws LookupException;
}
