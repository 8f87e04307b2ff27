/*
 * Turns a location fix into a map of time, position, accuracy, satellite, access point and cell
 * counts, and provider. Altitude, speed, bearing and their errors are added only when the fix
 * marks them as set. A null fix gives null.
 */
package com.fenbetia.spi.report;

import com.fenbetia.wps.LocationFix;

import java.util.Map;

final class FixConverter implements EventBuilder.MapConverter<LocationFix>
{
    @Override
    public Map convert( LocationFix fix )
    {
        if( fix == null )
        {
            return null;
        }

        Map m = EventBuilder.newMap();

        // This one value feeds both the raw "timestamp" and the formatted "time". If the fix has
        // no time of its own, it is the current time minus the timestamp's elapsed time, or null
        // when there is no timestamp.
        Long fixTimestamp = ReportJson.fixTimeMillis( fix );

        m.put( "timestamp", fixTimestamp );
        m.put( "time", EventBuilder.formatTime( fixTimestamp ) );
        m.put( "latitude", fix.getLatitude() );
        m.put( "longitude", fix.getLongitude() );
        m.put( "accuracy", fix.getHPE() );
        m.put( "nsat", fix.getNSat() );
        m.put( "nap", fix.getNAP() );
        m.put( "ncell", fix.getNCell() );
        m.put( "source", fix.getProvider() );

        if( fix.hasAltitude() )
        {
            m.put( "altitude", fix.getAltitude() );
        }
        if( fix.isSpeedSet() )
        {
            m.put( "speed", fix.getSpeed() );
        }
        if( fix.isSpeedErrorSet() )
        {
            m.put( "speedError", fix.getSpeedError() );
        }
        if( fix.isBearingSet() )
        {
            m.put( "bearing", fix.getBearing() );
        }
        if( fix.isBearingErrorSet() )
        {
            m.put( "bearingError", fix.getBearingError() );
        }

        return m;
    }
}
