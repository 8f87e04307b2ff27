package com.fenbetia.spi.report;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * The event log: when WpsConfig's EventLogEnabled is set, {@link Logger#init} opens it on
 * EventLogFilePath and each event map given to {@link #record(Map)} is appended as one JSON line,
 * <code>{"time":"&lt;UTC ISO 8601&gt;", &lt;the event's entries&gt;}</code>. Callers build events with
 * {@link EventBuilder} and only when {@link #isEnabled()}.
 */
public final class Diagnostics
{
    private static volatile boolean enabled = false;
    /** guarded by Diagnostics.class */
    private static Writer out;

    private Diagnostics()
    {
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

    /** Starts appending events to file; on failure the log stays off. */
    static synchronized void open( File file )
    {
        try
        {
            out = new FileWriter( file, true );
            enabled = true;
        }
        catch( IOException e )
        {
            Logger.getLogger( Diagnostics.class ).error( "can't open event log %s", file, e );
        }
    }

    static synchronized void close()
    {
        enabled = false;
        if( out != null )
        {
            try
            {
                out.close();
            }
            catch( IOException ignored )
            {
                // nothing more will be written to it
            }
            out = null;
        }
    }

    /** Appends event (null is skipped) to the event log when it is enabled. */
    public static void record( Map event )
    {
        if( !enabled || event == null )
        {
            return;
        }
        Map line = EventBuilder.newMap();
        line.put( "time", EventBuilder.formatTime( System.currentTimeMillis() ) );
        line.putAll( event );
        StringBuilder sb = new StringBuilder();
        appendJson( sb, line );
        sb.append( '\n' );
        synchronized( Diagnostics.class )
        {
            if( out == null )
            {
                return;
            }
            try
            {
                out.write( sb.toString() );
                out.flush();
            }
            catch( IOException e )
            {
                Logger.getLogger( Diagnostics.class ).warn( "event log write failed", e );
            }
        }
    }

    public static void report( Map event )
    {
        record( event );
    }

    public static void log( Map event )
    {
        record( event );
    }

    /**
     * Writes value as JSON: maps as objects (keys as text), collections and arrays as arrays,
     * finite numbers and booleans as they are, null and NaN/infinite numbers as null, anything
     * else as its toString() text.
     */
    static void appendJson( StringBuilder sb, Object value )
    {
        if( value instanceof Map )
        {
            sb.append( '{' );
            for( Iterator it = ( (Map)value ).entrySet().iterator(); it.hasNext(); )
            {
                Map.Entry e = (Map.Entry)it.next();
                appendString( sb, String.valueOf( e.getKey() ) );
                sb.append( ':' );
                appendJson( sb, e.getValue() );
                sb.append( it.hasNext() ? "," : "" );
            }
            sb.append( '}' );
        }
        else if( value instanceof Collection || value instanceof Object[] )
        {
            Collection c = value instanceof Collection ? (Collection)value : java.util.Arrays.asList( (Object[])value );
            sb.append( '[' );
            for( Iterator it = c.iterator(); it.hasNext(); )
            {
                appendJson( sb, it.next() );
                sb.append( it.hasNext() ? "," : "" );
            }
            sb.append( ']' );
        }
        else if( value == null || value instanceof Double && !Double.isFinite( (Double)value )
                 || value instanceof Float && !Float.isFinite( (Float)value ) )
        {
            sb.append( "null" );
        }
        else if( value instanceof Number || value instanceof Boolean )
        {
            sb.append( value );
        }
        else
        {
            appendString( sb, value.toString() );
        }
    }

    private static void appendString( StringBuilder sb, String s )
    {
        sb.append( '"' );
        for( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt( i );
            if( c == '"' || c == '\\' )
            {
                sb.append( '\\' ).append( c );
            }
            else if( c < 0x20 )
            {
                sb.append( String.format( "\\u%04x", (int)c ) );
            }
            else
            {
                sb.append( c );
            }
        }
        sb.append( '"' );
    }
}
