/*
 * Holds a located cell observation: a cell identity and an index on top of the position, quality
 * and optional count, signal and weight of QualifiedLocation. Constructors chain down to one
 * taking raw coordinates, and the Location-based ones carry the altitude only when the location
 * has one. hashCode ignores the index.
 */
package com.fenbetia.wps.cache;

import com.fenbetia.spi.cell.CellIdentity;
import com.fenbetia.spi.cell.CellProvider;
import com.fenbetia.wps.Location;

public final class Observation extends QualifiedLocation implements CellProvider, Comparable {
  private final CellIdentity beacon;
  private final int index;

  public Observation(CellIdentity beacon, double latitude, double longitude, Double altitude,
      Integer count, Integer signal, Double weight, Quality quality, int index) {
    super(latitude, longitude, altitude, count, signal, weight, quality);
    this.index = index;
    this.beacon = beacon;
  }

  public Observation(CellIdentity beacon, Location location, Quality quality, int index) {
    // Resolves to the seven-argument Location constructor, with null count, signal and weight.
    this(beacon, location, null, null, null, quality, index);
  }

  public Observation(CellIdentity beacon, Location location, Integer count, Integer signal,
      Double weight, Quality quality) {
    // Index 0 is the default; toString() leaves the index out in that case.
    this(beacon, location, count, signal, weight, quality, 0);
  }

  public Observation(CellIdentity beacon, Location location, Integer count, Integer signal,
      Double weight, Quality quality, int index) {
    this(beacon, location.getLatitude(), location.getLongitude(),
        location.hasAltitude() ? location.getAltitude() : null, count, signal, weight, quality,
        index);
  }

  public int compare(Observation other) {
    // A non-null observation orders before null.
    if (other == null) {
      return -1;
    }
    int diff = beacon.compareWith(other.beacon);
    if (diff != 0) {
      return diff;
    }

    // The same cell at indexes 2 and 5 gives -3, so index 2 sorts first.
    return index - other.index;
  }

  @Override
  public CellIdentity getCell() {
    return beacon;
  }

  // compareTo() and equals() compare observations by beacon and index
  @Override
  public int compareTo(Object other) {
    return compare((Observation) other);
  }

  @Override
  public boolean equals(Object other) {
    try {
      // A null argument casts without error and compare() returns -1 for it, so equals(null) is
      // false.
      return compare((Observation) other) == 0;
    } catch (ClassCastException ex) {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Observations that differ only by index get the same hash.
    return beacon.hashCode();
  }

  public int getIndex() {
    return index;
  }

  @Override
  public String toString() {
    // Index 2 prints as {2} after the cell; index 0 prints nothing.
    return "(" + beacon + (index != 0 ? "{" + index + "}" : "") + "," + super.toString() + ")";
  }
}
