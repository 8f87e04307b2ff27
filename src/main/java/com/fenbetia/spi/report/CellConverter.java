/*
 * Turns a cell reading into a map of the cell id as text, signal in dBm and formatted time; a null
 * reading gives null.
 */
package com.fenbetia.spi.report;

import com.fenbetia.spi.cell.CellReading;

import java.util.Map;

final class CellConverter implements EventBuilder.MapConverter<CellReading>
{
    @Override
    public Map convert( CellReading cell )
    {
        if( cell == null )
        {
            return null;
        }

        Map m = EventBuilder.newMap();

        m.put( "cell", cell.getCell().toString() );
        m.put( "rssi", cell.getSignalDbm() );
        m.put( "timestamp", EventBuilder.formatTime( cell.getTimeMillis() ) );

        // The "ta" entry is written only for positive values, so 0 or below leaves it out.
        int ta = cell.getSubIndex();
        if( ta > 0 )
        {
            m.put( "ta", ta );
        }

        return m;
    }
}
