/*
 * Shape contract: judge a location fix against a fence, or summarize the fence as a center and
 * radius.
 */
package com.fenbetia.wps.geofence;

import com.fenbetia.util.Pair;
import com.fenbetia.wps.Location;
import com.fenbetia.wps.LocationFix;

interface GeoFenceGeometry {
    GeoFenceResult evaluate(LocationFix loc);

    Pair<Location, Double> getCenterAndRadius();
}
