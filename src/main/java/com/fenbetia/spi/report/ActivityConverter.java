/*
 * Turns an activity reading into a two-entry map: its label under "type" and its percent under
 * "confidence".
 */
package com.fenbetia.spi.report;

import com.fenbetia.spi.activity.PercentReading;

import java.util.Map;

final class ActivityConverter implements EventBuilder.MapConverter<PercentReading>
{
    @Override
    public Map convert( PercentReading activity )
    {
        return EventBuilder.map(
          EventBuilder.entry( "type", activity.label ),
          EventBuilder.entry( "confidence", activity.percent ) );
    }
}
