/*
 * Base for Hit and Observation: a latitude and longitude plus a quality tag and an optional count,
 * signal and weight. Each optional value is null when absent and is tested through its has method.
 * Signal and weight pass through MathUtil.clamp on construction.
 */
package com.fenbetia.wps.cache;

import com.fenbetia.util.MathUtil;
import com.fenbetia.wps.Location;

public abstract class QualifiedLocation extends Location {
  public enum Quality {
    UNKNOWN, HQ, LQ, VLQ, USER, VENUE;
  }

  private final Quality quality;
  private final Integer count;
  private final Integer signal;
  private final Double weight;

  public QualifiedLocation(double latitude, double longitude, Double altitude, Integer count,
      Integer signal, Double weight, Quality quality) {
    super(latitude, longitude);
    this.quality = quality;
    this.count = count;
    // Bounds are 18 and 49 for signal and 1/6 and 1/2 for weight; a null value skips clamp and
    // stays absent.
    this.signal = (signal == null) ? null : MathUtil.clamp(signal, 18, 49);
    this.weight = (weight == null) ? null
        : MathUtil.clamp(weight, 1 / 6.0, 1 / 2.0);
    // Only an altitude that is given is passed to setAltitude.
    if (altitude != null) {
      setAltitude(altitude);
    }
  }

  public Quality getQuality() {
    return quality;
  }

  public boolean hasCount() {
    return count != null;
  }

  public Integer getCount() {
    return count;
  }

  public boolean hasSignal() {
    return signal != null;
  }

  public Integer getSignal() {
    return signal;
  }

  public boolean hasWeight() {
    return weight != null;
  }

  public Double getWeight() {
    return weight;
  }
}
