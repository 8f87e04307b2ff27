/*
 * Attaches the MAC address a position was found for to a location with signal, weight and quality,
 * giving a located Wi‑Fi result. Ordering and equality start from the source address and then look
 * at signal and weight. Each of those two is checked only when both hits carry it, so a missing
 * value counts as a tie rather than a difference.
 */
package com.fenbetia.wps.cache;

import com.fenbetia.spi.wifi.MacAddress;
import com.fenbetia.spi.wifi.MacAddressed;
import com.fenbetia.wps.Location;

public final class Hit extends QualifiedLocation implements MacAddressed, Comparable {
  private final MacAddress source;

  public Hit(MacAddress source, double latitude, double longitude, int signal, double weight,
      Quality quality) {
    // Altitude and count are null; both constructors box a primitive signal and weight, so every
    // Hit has both.
    super(latitude, longitude, null, null, signal, weight, quality);
    this.source = source;
  }

  public Hit(MacAddress source, Location location, int signal, double weight, Quality quality) {
    // Any altitude on the given location is not carried over.
    this(source, location.getLatitude(), location.getLongitude(), signal, weight, quality);
  }

  public int compare(Hit other) {
    if (other == null) {
      return -1;
    }

    int diff = source.compareWith(other.source);
    if (diff != 0) {
      return diff;
    }
    // A hit without a signal ties on signal, so 30 against null moves straight on to weight.
    if (hasSignal() && other.hasSignal()) {
      diff = getSignal() - other.getSignal();
      if (diff != 0) {
        return diff;
      }
    }
    if (hasWeight() && other.hasWeight()) {
      // Explicit comparisons, because a weight gap such as 0.25 against 0.4 would become 0 if
      // subtracted and cast to int.
      return (getWeight() < other.getWeight()) ? -1
          : ((getWeight() > other.getWeight()) ? 1 : 0);
    }
    return 0;
  }

  @Override
  public MacAddress getCell() {
    return source;
  }

  // compareTo() and equals() compare hits by source, signal and weight
  @Override
  public int compareTo(Object other) {
    return compare((Hit) other);
  }

  @Override
  public boolean equals(Object other) {
    try {
      Hit hit = (Hit) other;
      if (hit == null) {
        return false;
      }
      if (!source.equals(hit.source)) {
        return false;
      }
      if (hasSignal() && hit.hasSignal() && !getSignal().equals(hit.getSignal())) {
        return false;
      }
      return !hasWeight() || !hit.hasWeight() || getWeight().equals(hit.getWeight());
    } catch (ClassCastException ex) {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return (int) source.getAddress();
  }

  @Override
  public String toString() {
    return "(" + source + "," + super.toString() + "," + getSignal() + "," + getWeight() + ")";
  }
}
