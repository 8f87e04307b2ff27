/*
 * Abstract gateway for position lookups by Wi‑Fi MAC address or by GSM, UMTS or LTE cell identity,
 * with create() as the factory. Lookups declare LookupException, and load(), isLoaded() and
 * clear() manage the loaded data.
 */
package com.fenbetia.wps.cache;

import com.fenbetia.spi.cell.GsmCellIdentity;
import com.fenbetia.spi.cell.LteCellIdentity;
import com.fenbetia.spi.cell.UmtsCellIdentity;
import com.fenbetia.spi.wifi.MacAddress;
import com.fenbetia.util.Pair;

import java.io.IOException;

public abstract class LocationDatabase {
  /**
   * When set, create() asks its open() for a database instead of building a CellDatabase.
   */
  private static LocationDatabase instance;

  /**
   * Creates a location database, delegating to the installed instance if there is one.
   */
  public static LocationDatabase create(String host, String userId) {
    // Read once into a local, so the null test and the open() call use the same reference.
    LocationDatabase instance = LocationDatabase.instance;
    return instance == null ? new CellDatabase(host, userId) : instance.open(host, userId);
  }

  protected abstract LocationDatabase open(String host, String userId);

  public abstract void load() throws IOException;

  public abstract Hit findWifiHit(MacAddress address) throws LookupException;

  public abstract Observation findCellHit(GsmCellIdentity key) throws LookupException;

  public abstract Observation findTowerHit(UmtsCellIdentity key, int frequency)
      throws LookupException;

  public abstract Observation findBeaconHit(LteCellIdentity key, int timingAdvance)
      throws LookupException;

  public abstract Hit findWifiFallback(MacAddress address) throws LookupException;

  public abstract void clear();

  public abstract boolean isLoaded();

  public abstract Pair getPosition(MacAddress address) throws LookupException;
}
