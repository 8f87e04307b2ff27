package com.fenbetia.wps;

import com.fenbetia.wps.geofence.GeoFenceHelper;

/**
 * A class for representing GeoFence. Uses spanning.
 */
public class SpannedGeoFence extends WPSGeoFence {
  /**
   * All fields are final, so a fence never changes after construction.
   */
  private final String label; 

  private final double spanLatitude;
  private final double spanLongitude;
  private final double altitude;
  
  /**
   * Constructs a geo fence with the configured spanning threshold defaults.
   *
   * @param latitude          The latitude of the GeoFence.
   * @param longitude         The longitude of the GeoFence.
   * @param radius            The radius of the GeoFence.
   * @param type              The type of {@link WPSGeoFence}
   * @param period            The period of the fence scanning.
   * @param label             Name of the GeoFence
   **/
  public SpannedGeoFence(double latitude, double longitude, int radius, WPSGeoFence.Type type, long period, String label)
  {
    // The configured thresholds go through normalizeConfidence before becoming the spans, and
    // altitude defaults to 0.
    this(latitude, longitude, radius,
        type, period, 
        GeoFenceHelper.normalizeConfidence(WpsConfig.getGeofenceOverlapThresholdAdequate()),
        GeoFenceHelper.normalizeConfidence(WpsConfig.getGeofenceOverlapThresholdNonAdequate()),
        0, // Default altitude
        label);
  }
  
  /**
   * Constructs a geo fence.
   *
   * @param latitude          The latitude of the GeoFence.
   * @param longitude         The longitude of the GeoFence.
   * @param radius            The radius of the GeoFence.
   * @param type              The type of {@link WPSGeoFence}
   * @param period            The period of the fence scanning.
   * @param spanLatitude      Fence latitude spanning threshold.
   * @param spanLongitude     Fence longitude spanning threshold.
   * @param altitude          The altitude of the GeoFence.
   * @param label             Name of the GeoFence
   */
  public SpannedGeoFence(double latitude, double longitude, int radius,
                         WPSGeoFence.Type type, long period,
                         double spanLatitude,
                         double spanLongitude,
                         double altitude,
                         String label)
  {
    super(latitude, longitude, radius, type, period);
    
    this.spanLatitude = spanLatitude;
    this.spanLongitude = spanLongitude;
    this.altitude = altitude;  
    this.label = label;
  }

  /**
   * Returns the label of the geofence.
   *
   * @return The label of the geofence
   */
  public String getLabel() {
    return label;
  }

  /**
   * Returns the GeoFence latitude spanning threshold.
   *
   * @return The latitude spanning threshold
   */
  public double getSpanLatitude() {
    return spanLatitude;
  }

  /**
   * Returns GeoFence longitude spanning threshold.
   *
   * @return The longitude span
   */
  public double getSpanLongitude() {
    return spanLongitude;
  }
  
  /**
   * Returns the altitude of the GeoFence.
   *
   * @return The altitude of the GeoFence
   */
  public double getAltitude() {
    return altitude;
  }
 
  /**
   * Spans and altitude are left out of this text; a null label prints as "null".
   */
  public String toString() {
    return getLabel() + ", " + getLatitude() + ", " + getLongitude() + ", " + getRadius() + ", " + getType() + ", " + getPeriod();
  }
}
