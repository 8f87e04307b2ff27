/*
 * Turns a cached observation into a map of cell id, position and quality as text. Altitude is
 * added only when present.
 */
package com.fenbetia.spi.report;

import com.fenbetia.wps.cache.Observation;

import java.util.Map;

final class ObservationConverter implements EventBuilder.MapConverter<Observation>
{
    @Override
    public Map convert( Observation obs )
    {
        // A null observation gives a null map. getCell and getQuality must be non-null otherwise.
        if( obs == null )
        {
            return null;
        }

        Map m = EventBuilder.newMap();

        m.put( "cell", obs.getCell().toString() );
        m.put( "latitude", obs.getLatitude() );
        m.put( "longitude", obs.getLongitude() );
        m.put( "source", obs.getQuality().toString() );

        if( obs.hasAltitude() )
        {
            m.put( "altitude", obs.getAltitude() );
        }
        // The count is reported under the key "coverage" and only when hasCount says it is
        // present.
        if( obs.hasCount() )
        {
            m.put( "coverage", obs.getCount() );
        }

        return m;
    }
}
