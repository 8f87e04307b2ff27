package com.fenbetia.spi.geofence;

import com.fenbetia.wps.LocationFix;

import java.util.List;

/**
 * Receives triggered geofence ids. With the Google manager, transitionType is 1 for enter and 2
 * for exit.
 */
public interface GeofenceListener
{
    /**
     * Notifies listeners that geofences have been triggered.
     * 
     * @param triggerLocation the location at which the geofences were triggered
     * @param requestIds geofences triggered, list of GeofenceRegion identifiers
     * @param transitionType what type of transition the geofences detected.
     */
    void onGeofencesTriggered(final LocationFix triggerLocation,
                              final List requestIds,
                              final int transitionType);
}
