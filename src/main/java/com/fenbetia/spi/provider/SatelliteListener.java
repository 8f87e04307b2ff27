/*
 * Receives counts of satellites used in a fix and satellites in view.
 */
package com.fenbetia.spi.provider;

public interface
 SatelliteListener {
    void onSatelliteCount(int      satelliteCount, int      satellitesInView);
}
