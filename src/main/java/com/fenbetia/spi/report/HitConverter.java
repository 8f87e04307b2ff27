package com.fenbetia.spi.report;

import com.fenbetia.wps.cache.Hit;

import java.util.Map;

final class HitConverter implements EventBuilder.MapConverter<Hit>
{
    @Override
    public Map convert( Hit hit )
    {
        // A null hit gives a null map. getCell and getQuality must be non-null for a non-null hit.
        if( hit == null )
        {
            return null;
        }

        Map m = EventBuilder.newMap();

        m.put( "mac", hit.getCell().toString() );
        m.put( "latitude", hit.getLatitude() );
        m.put( "longitude", hit.getLongitude() );
        m.put( "cfc", hit.getSignal() );
        m.put( "cfn", hit.getWeight() );
        m.put( "source", hit.getQuality().toString() );

        // altitude is added only when hasAltitude says so, which keeps an unset value out.
        if( hit.hasAltitude() )
        {
            m.put( "altitude", hit.getAltitude() );
        }

        return m;
    }
}
