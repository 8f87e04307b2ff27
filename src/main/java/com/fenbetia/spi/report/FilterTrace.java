package com.fenbetia.spi.report;

import java.util.Map;

/**
 * Events that trace a location filter's course for {@link Diagnostics}:
 * <code>{"filter": {"name": filter, "state": "progress"|"passed"|"delayed", "message": message}}</code>.
 */
public abstract class FilterTrace extends EventBuilder
{
    /** the filter started, stopped or skipped a step */
    public static Map progress( String filter, String message )
    {
        return filterEvent( filter, "progress", message );
    }

    /** the filter let its event pass */
    public static Map passed( String filter, String message )
    {
        return filterEvent( filter, "passed", message );
    }

    /** the filter waits before it goes on */
    public static Map delayed( String filter, String message )
    {
        return filterEvent( filter, "delayed", message );
    }

    private static Map filterEvent( String filter, String state, String message )
    {
        return event( "filter", field( "name", filter ), field( "state", state ), field( "message", message ) );
    }
}
