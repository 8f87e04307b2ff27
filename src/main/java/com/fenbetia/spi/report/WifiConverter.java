/*
 * Turns an access point record into a map of MAC, RSSI and formatted time. SSID is added only when
 * non-null and frequency only when positive; a null record gives null.
 */
package com.fenbetia.spi.report;

import com.fenbetia.spi.wifi.AccessPointRecord;

import java.util.Map;

final class WifiConverter implements EventBuilder.MapConverter<AccessPointRecord>
{
    @Override
    public Map convert( AccessPointRecord ap )
    {
        if( ap == null )
        {
            return null;
        }

        Map m = EventBuilder.newMap();

        m.put( "mac", ap.getCell().toString() );
        m.put( "rssi", ap.getRssi() );
        m.put( "timestamp", EventBuilder.formatTime( ap.getTimeMillis() ) );

        // Only null is filtered, so an empty SSID is still written.
        String ssid = ap.getSsid();
        if( ssid != null )
        {
            m.put( "ssid", ssid );
        }

        int freq = ap.getFrequency();
        if( freq > 0 )
        {
            m.put( "freq", freq );
        }

        return m;
    }
}
