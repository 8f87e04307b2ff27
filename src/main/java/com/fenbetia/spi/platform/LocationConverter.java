/*
 * Copies an Android Location into a LocationFix, setting each field only when the source marks it
 * as present. Coordinates are skipped when both are exactly zero, and time fields when the time is
 * not positive. Speed and bearing errors are skipped below API 26. Satellite, access point, cell
 * and LAC counts come from the extras bundle, and the last three are read only when an
 * "xpsVersion" key is present.
 */
package com.fenbetia.spi.platform;

import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.wps.LocationFix;

public class LocationConverter {
    public static LocationFix fromLocation(Location location, long currentTimeMillis,
                                           Timestamp currentTimestamp) {
        // A null input yields null rather than an empty fix.
        if (location == null) {
            return null;
        }

        LocationFix fix = new LocationFix();

        // set lat/long only if defined
        if (location.getLatitude() != 0.0 || location.getLongitude() != 0.0) {
            fix.setLatitude(location.getLatitude());
            fix.setLongitude(location.getLongitude());
        }

        // set timestamp and time only if defined
        if (location.getTime() > 0) {
            long timeMillis = location.getTime();
            fix.setTime(timeMillis);

            // Age is an absolute difference, so a location time ahead of the clock still gives a
            // positive value: with now at 10,000, times of 9,400 and 10,600 both give 600 ms.
            long ageMillis = Math.abs(currentTimeMillis - timeMillis);
            fix.setTimestamp(Timestamp.offsetFrom(ageMillis, currentTimestamp));
        }

        // Math.round on the float accuracy returns an int, so 12.4 m becomes 12 and 12.5 m becomes
        // 13.
        if (location.hasAccuracy())
            // round to nearest meter
            fix.setHPE(Math.round(location.getAccuracy()));
        if (location.hasAltitude())
            fix.setAltitude(location.getAltitude());
        if (location.hasBearing())
            fix.setBearing(location.getBearing());
        if (location.hasSpeed())
            fix.setSpeed(location.getSpeed());
        // These accuracy getters exist only from API 26, so on older devices the speed and bearing
        // errors stay unset.
        if (Build.VERSION.SDK_INT >= 26) {
            if (location.hasSpeedAccuracy())
                fix.setSpeedError(location.getSpeedAccuracyMetersPerSecond());
            if (location.hasBearingAccuracy())
                fix.setBearingError(location.getBearingAccuracyDegrees());
        }
        Bundle extras = location.getExtras();
        if (extras != null) {
            // The satellite count needs API 16 or later and a "satellites" key; hasSatellites
            // fetches the extras again to check for the key.
            if (isSatelliteCountSupported() && hasSatellites(location)) {
                fix.setNSat(extras.getInt("satellites"));
            }

            // The three counts are read only when "xpsVersion" is present, and each key is then
            // checked separately.
            if (extras.containsKey("xpsVersion")) {
                if (extras.containsKey("aps")) {
                    fix.setNAP(extras.getInt("aps"));
                }
                if (extras.containsKey("cells")) {
                    fix.setNCell(extras.getInt("cells"));
                }
                if (extras.containsKey("lacs")) {
                    fix.setNLac(extras.getInt("lacs"));
                }
            }
        }

        // The provider is copied unconditionally, even when no other field was set.
        fix.setProvider(location.getProvider());
        return fix;
    }

    /**
     * Uses the system clock as the current time.
     */
    public static LocationFix fromLocation(Location location, Timestamp currentTimestamp) {
        return fromLocation(location, System.currentTimeMillis(), currentTimestamp);
    }

    public static boolean isSatelliteCountSupported() {
        return Build.VERSION.SDK_INT >= 16;
    }

    public static boolean hasSatellites(Location location) {
        Bundle extras = location.getExtras();
        return extras != null && extras.containsKey("satellites");
    }
}
