package com.fenbetia.spi.report;

import com.fenbetia.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Static makers for the maps that {@link Diagnostics} writes as JSON. An entry is a
 * {@link Pair} (key, value); the map makers keep the entries' order and skip null entries, which
 * is how the optional makers leave a field out. An event is a map with one key, the event name,
 * holding the event's fields: <code>event( n, ... ) == wrap( n, map( ... ) )</code>.
 */
public abstract class EventBuilder
{
    /**
     * Turns one value into a map for a report.
     */
    public interface MapConverter<T>
    {
        Map convert( T value );
    }

    public static Pair entry( String key, Object value )
    {
        return Pair.of( key, value );
    }

    public static Pair field( String key, Object value )
    {
        return entry( key, value );
    }

    public static Pair attribute( String key, Object value )
    {
        return entry( key, value );
    }

    /** @return null, so the entry is left out, when value is null */
    public static Pair optionalEntry( String key, Object value )
    {
        return value == null ? null : entry( key, value );
    }

    public static Pair optionalField( String key, Object value )
    {
        return optionalEntry( key, value );
    }

    /** @return null, so the entry is left out, when text is null or empty */
    public static Pair textField( String key, String text )
    {
        return text == null || text.length() == 0 ? null : entry( key, text );
    }

    public static Map newMap()
    {
        return new LinkedHashMap();
    }

    public static Map map( Pair... entries )
    {
        return merge( newMap(), entries );
    }

    public static Map fields( Pair... entries )
    {
        return map( entries );
    }

    public static Map entries( Pair... entries )
    {
        return map( entries );
    }

    public static Map merge( Pair... entries )
    {
        return map( entries );
    }

    /** Puts the entries into target (in place) and returns it. */
    public static Map merge( Map target, Pair... entries )
    {
        if( entries != null )
        {
            for( Pair p : entries )
            {
                if( p != null )
                {
                    target.put( p.first, p.second );
                }
            }
        }
        return target;
    }

    /** Puts all of extra (may be null) into target (in place) and returns it. */
    public static Map merge( Map target, Map extra )
    {
        if( extra != null )
        {
            target.putAll( extra );
        }
        return target;
    }

    /** @return a new map holding values' entries followed by the given ones */
    public static Map withFields( Map values, Pair... entries )
    {
        return merge( merge( newMap(), values ), entries );
    }

    public static Map wrap( String name, Map values )
    {
        Map m = newMap();
        m.put( name, values );
        return m;
    }

    public static Map wrapEvent( String name, Map values )
    {
        return wrap( name, values );
    }

    public static Map group( String name, Map values )
    {
        return wrap( name, values );
    }

    public static Map event( String name, Map values )
    {
        return wrap( name, values );
    }

    public static Map event( String name, Pair... entries )
    {
        return wrap( name, map( entries ) );
    }

    public static Map eventOf( String name, Pair... entries )
    {
        return event( name, entries );
    }

    public static Map object( String name, Pair... entries )
    {
        return event( name, entries );
    }

    /** @return the one-entry map {key: value} */
    public static Map create( String key, Object value )
    {
        Map m = newMap();
        m.put( key, value );
        return m;
    }

    /** @return the event {name: all entries of parts, in order} */
    public static Map create( String name, Map... parts )
    {
        Map values = newMap();
        for( Map part : parts )
        {
            merge( values, part );
        }
        return wrap( name, values );
    }

    public static Map of( String key, Object value )
    {
        return create( key, value );
    }

    public static Map of( String name, Map... parts )
    {
        return create( name, parts );
    }

    /** @return the UTC time of epoch millis in ISO 8601, e.g. "2024-01-02T03:04:05.006Z" */
    public static String formatTime( long millis )
    {
        SimpleDateFormat f = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US );
        f.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        return f.format( new Date( millis ) );
    }

    public static String formatTime( Long millis )
    {
        return millis == null ? null : formatTime( millis.longValue() );
    }

    public static String timestamp( long millis )
    {
        return formatTime( millis );
    }

    /** @return the element at index, or null when the index is out of range */
    public static Object elementAt( List list, int index )
    {
        return list != null && index >= 0 && index < list.size() ? list.get( index ) : null;
    }

    /** @return part / whole, or null when either is null or 0 */
    public static Double ratio( Long part, Long whole )
    {
        if( part == null || whole == null || part.longValue() == 0 || whole.longValue() == 0 )
        {
            return null;
        }
        return Double.valueOf( part.doubleValue() / whole.doubleValue() );
    }

    /** @return the converted list (null elements give null), or null for a null list */
    public static <T> List convertList( List<T> values, MapConverter<T> converter )
    {
        return (List)convertAll( values, converter );
    }

    /** @return the converted values in order (null elements give null), or null for null */
    public static <T> Collection convertAll( Collection<T> values, MapConverter<T> converter )
    {
        if( values == null )
        {
            return null;
        }
        List out = new ArrayList( values.size() );
        for( T value : values )
        {
            out.add( converter.convert( value ) );
        }
        return out;
    }

    protected static String locationEventName()
    {
        return "location";
    }
}
