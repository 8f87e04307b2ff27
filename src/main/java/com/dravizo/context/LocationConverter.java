/*
 * Converts two location sources into android.location.Location objects, each with its own provider
 * name: a cached IP-based location and an XPS LocationFix. Optional fields are copied only when
 * the source marks them as set. Extra data such as elapsed realtime, counts, the street address
 * and type indicators goes into a Bundle. Both methods return null for null input, and the XPS
 * path also returns null for a fix at the origin.
 */
package com.dravizo.context;

import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;

import com.fenbetia.wps.geofence.GeoFenceHelper;

final class LocationConverter {
    static Location fromIpLocation(CachedLocation ipLocation) {
        if (ipLocation == null) return null;

        Location myLocation = new Location("dravizo_ip");
        myLocation.setLatitude(ipLocation.getLatitude());
        myLocation.setLongitude(ipLocation.getLongitude());
        myLocation.setTime(ipLocation.getTime());

        if (ipLocation.hasAccuracy()) {
            myLocation.setAccuracy(ipLocation.getAccuracy());
        }

        if (ipLocation.hasAltitude()) {
            myLocation.setAltitude(ipLocation.getAltitude());
        }

        Bundle bundle = new Bundle();
        // Elapsed realtime minus the location's age, e.g. 500000 - 20000 = 480000. Because this is
        // always put, the extras below are always attached.
        bundle.putLong("elapsedRealtimeMillis", SystemClock.elapsedRealtime() - ipLocation.getStatus().elapsed());

        if (ipLocation.getAddress() != null) {
            bundle.putParcelable("streetAddress", new ParcelableStreetAddress(ipLocation.getAddress()));
        }

        // UNKNOWN values are left out, so a reader sees absence rather than UNKNOWN.
        if (ipLocation.getLocationType() != IPLocationType.UNKNOWN) {
            bundle.putSerializable("type", ipLocation.getLocationType());
        }

        if (ipLocation.getSourceInfo() != AreaLevel.UNKNOWN) {
            bundle.putSerializable("accuracyIndicator", ipLocation.getSourceInfo());
        }

        if (!bundle.isEmpty()) myLocation.setExtras(bundle);

        return myLocation;
    }

    static Location fromXpsLocation(com.fenbetia.wps.LocationFix lf) {
        if (lf != null && !lf.isAtOrigin()) {
            // The timestamp yields the fix's age in milliseconds, with -1 marking that no
            // timestamp exists.
            long locationTimeMs = lf.getTimestamp() == null ? -1 : lf.getTimestamp().elapsed();
            Location myLocation = new Location("dravizo_xps");

            if (lf.isLatitudeSet()) {
                myLocation.setLatitude(lf.getLatitude());
            }
            if (lf.isLongitudeSet()) {
                myLocation.setLongitude(lf.getLongitude());
            }

            // Wall time is derived from the age when known, e.g. 1000000 - 3000 = 997000. The
            // fix's own time field is used only as a fallback.
            if (locationTimeMs >= 0) {
                myLocation.setTime(System.currentTimeMillis() - locationTimeMs);
            } else if (lf.isTimeSet()) {
                myLocation.setTime(lf.getTime());
            }

            if (lf.hasHPE()) {
                myLocation.setAccuracy(lf.getHPE());
            }

            if (lf.hasAltitude()) {
                myLocation.setAltitude(lf.getAltitude());
            }

            if (lf.isBearingSet()) {
                // A bearing of exactly 0 is passed as 360f, which denotes the same direction;
                // other values are cast to float.
                myLocation.setBearing(lf.getBearing() == 0 ? 360f : (float)lf.getBearing());
            }

            // km/h to m/s
            if (lf.isSpeedSet()) {
                // Example: 36 km/h × 0.2777… = 10 m/s.
                myLocation.setSpeed((float)(lf.getSpeed() * 0.2777777777777778));
            }

            Bundle bundle = new Bundle();
            if (locationTimeMs >= 0) {
                bundle.putLong("elapsedRealtimeMillis", SystemClock.elapsedRealtime() - locationTimeMs);
            }
            
            // Zero or negative counts are omitted, and so are the AP, cell and LAC counts below.
            if (lf.getNSat() > 0) {
                bundle.putInt("satellites", lf.getNSat());
            }

            if (lf.getNAP() > 0) {
                bundle.putInt("aps", lf.getNAP());
            }
            if (lf.getNCell() > 0) {
                bundle.putInt("cells", lf.getNCell());
            }
            if (lf.getNLac() > 0) {
                bundle.putInt("lacs", lf.getNLac());
            }
            if (lf.hasHPE()) {
                bundle.putInt("gfHpe", GeoFenceHelper.getEffectiveHpe(lf));
            }
            if (lf.hasScore()) {
                bundle.putFloat("score", lf.getScore());
            }
            if (lf.getHistoricalLocationCount() > 0) {
                bundle.putInt("historicalLocationCount", lf.getHistoricalLocationCount());
            }
            // Stored only when true, so a missing key means false.
            if (lf.withIP()) {
                bundle.putBoolean("withIP", lf.withIP());
            }

            if (lf.getStreetAddress() != null) {
                bundle.putParcelable("streetAddress", new ParcelableStreetAddress(lf.getStreetAddress()));
            }

            // Unlike the IP path, this bundle can be empty, for instance with no timestamp,
            // counts, HPE, score or address.
            if (!bundle.isEmpty()) myLocation.setExtras(bundle);

            return myLocation;
        }
        return null;
    }
}
