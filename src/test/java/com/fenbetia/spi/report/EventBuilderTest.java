package com.fenbetia.spi.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/** The map shapes and formatting rules that the diagnostic events are built from. */
public class EventBuilderTest
{
    @Test
    public void createAndOfMakeEntriesAndEvents()
    {
        // TileCollection/LookupCache form: create(k, v) is one entry, create(name, parts...) an event
        assertEquals( "{op=added}", EventBuilder.create( "op", "added" ).toString() );
        assertEquals( "{tileOp={op=added, tileId=7}}",
                      EventBuilder.create( "tileOp", EventBuilder.create( "op", "added" ),
                                           EventBuilder.of( "tileId", 7 ) ).toString() );
        assertEquals( EventBuilder.wrap( "a", EventBuilder.map( EventBuilder.entry( "b", 1 ) ) ),
                      EventBuilder.event( "a", EventBuilder.entry( "b", 1 ), EventBuilder.optionalEntry( "c", null ) ) );
    }

    @Test
    public void formattingRules()
    {
        assertEquals( "1970-01-01T00:00:01.500Z", EventBuilder.formatTime( 1500L ) );
        assertNull( EventBuilder.formatTime( (Long)null ) );
        assertNull( EventBuilder.elementAt( Arrays.asList( "venue" ), 1 ) );
        assertEquals( 0.25, EventBuilder.ratio( 25L, 100L ), 1e-9 );
        assertNull( EventBuilder.ratio( 25L, null ) );
        assertNull( EventBuilder.ratio( 0L, 100L ) );

        EventBuilder.MapConverter<String> conv = s -> s == null ? null : EventBuilder.create( "v", s );
        assertEquals( "[{v=a}, null]", EventBuilder.convertAll( Arrays.asList( "a", null ), conv ).toString() );
        assertNull( EventBuilder.convertList( null, conv ) );
    }
}
