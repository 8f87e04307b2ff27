/*
 * Stores and reads key/value settings in Android SharedPreferences, with every key prefixed by a
 * realm string fixed at open. open picks the backing store from Tunables.prefName and records the
 * realm. close drops both, after which each accessor throws IllegalStateException through
 * checkKey. Typed readers first check that the prefixed key exists, so a missing key yields null
 * instead of a default. A value stored under another type is turned into null by catching
 * ClassCastException. Writes go through apply, so they are visible in memory at once and reach
 * disk later.
 */
package com.fenbetia.spi.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenbetia.config.Tunables;
import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.ContextSource;

final class AndroidPreferences extends Preferences
{
    public AndroidPreferences( ContextSource context )
    {
        // The cast requires the ContextSource to be a ContextHolder; any other implementation
        // fails here with ClassCastException.
        this.context = ((ContextHolder) context).getContext();
    }

    private void checkOpen()
    {
        // prefs is null before the first successful open and again after close; that is the closed
        // state.
        if( prefs == null )
        {
            throw new IllegalStateException( "called while closed" );
        }
    }

    private void checkKey( String key )
    {
        // The open check runs before the key check, so a closed instance reports
        // IllegalStateException even when the key is also bad.
        checkOpen();
        if( key == null || key.length() == 0 )
        {
            throw new IllegalArgumentException( "key must not be null or empty" );
        }
    }

    private String prefixedKey( String key )
    {
        // The realm and key are joined with no separator, so realm "ab" with key "c" and realm "a"
        // with key "bc" both map to "abc".
        return realm + key;
    }

    private boolean hasKey( String prefixedKey )
    {
        return prefs.contains( prefixedKey );
    }

    @Override
    protected Preferences createFor( ContextSource context )
    {
        return new AndroidPreferences( context );
    }

    @Override
    public void close()
    {
        // Nothing is flushed here because each write already called apply; clearing prefs makes
        // later calls fail checkOpen.
        prefs = null;
        realm = null;
    }

    @Override
    public boolean open( String newRealm )
    {
        // A bad realm throws instead of returning false, and storage is not touched.
        if( newRealm == null || newRealm.length() == 0 )
        {
            throw new IllegalArgumentException( "realm must not be null or empty" );
        }

        try
        {
            final String prefName = Tunables.prefName;
            // Tunables.prefName is read on each open, so a change takes effect at the next open. A
            // null, empty or "default" name selects the default shared preferences; any other name
            // opens a private named file.
            prefs = ( prefName == null || prefName.isEmpty() || prefName.equals( "default" ) ) ?
                    PreferenceManager.getDefaultSharedPreferences( context ) :
                    context.getSharedPreferences( prefName, Context.MODE_PRIVATE );
        }
        catch( RuntimeException e )
        {
            // A runtime failure leaves prefs and realm as they were, so an instance that was never
            // opened stays closed.
            return false;
        }

        realm = newRealm;
        return true;
    }

    @Override
    public boolean put( String key, String value )
    {
        checkKey( key );
        prefs.edit().putString( prefixedKey( key ), value ).apply();
        return true;
    }

    public String getName()
    {
        return "androidNative:PreferencesImpl";
    }

    @Override
    public String getString( String key )
    {
        checkKey(key);
        final String prefixedKey = prefixedKey( key );
        // This contains check is what tells an absent key (null) apart from a stored value equal
        // to the fallback passed below.
        if( ! hasKey( prefixedKey ) )
        {
            return null;
        }
        try
        {
            return prefs.getString( prefixedKey, null );
        }
        catch( ClassCastException e )
        {
            // the value is of the wrong type
            return null;
        }
    }

    @Override
    public Integer getInt( String key )
    {
        checkKey(key);
        final String prefixedKey = prefixedKey( key );
        if( ! hasKey( prefixedKey ) )
        {
            return null;
        }
        try
        {
            // The fallback 0 is never returned, because existence was checked above; only a type
            // mismatch still ends in null.
            return prefs.getInt( prefixedKey, 0 );
        }
        catch( ClassCastException e )
        {
            // the value is of the wrong type
            return null;
        }
    }

    @Override
    public Long getLong( String key )
    {
        checkKey(key);
        final String prefixedKey = prefixedKey( key );
        if( ! hasKey( prefixedKey ) )
        {
            return null;
        }
        try
        {
            return prefs.getLong( prefixedKey, 0 );
        }
        catch( ClassCastException e )
        {
            // the value is of the wrong type
            return null;
        }
    }

    @Override
    public Float getFloat( String key )
    {
        checkKey(key);
        final String prefixedKey = prefixedKey( key );
        if( ! hasKey( prefixedKey ) )
        {
            return null;
        }
        try
        {
            return prefs.getFloat( prefixedKey, 0 );
        }
        catch( ClassCastException e )
        {
            // the value is of the wrong type
            return null;
        }
    }

    @Override
    public Double getDouble( String key )
    {
        try
        {
            // Doubles are expected to be stored as text and parsed, so "2.5" gives 2.5. A
            // non-numeric string, a non-string value or a missing key gives null. Key and open
            // checks happen inside getString.
            final String string = getString( key );
            if( string != null )
            {
                return Double.parseDouble( string );
            }
        }
        catch( NumberFormatException e )
        {
            // fall through to return null
        }
        return null;
    }

    @Override
    public Boolean getBoolean( String key )
    {
        checkKey(key);
        final String prefixedKey = prefixedKey( key );
        if( ! hasKey( prefixedKey ) )
        {
            return null;
        }
        try
        {
            // The fallback false is never returned here, since the key is known to exist.
            return prefs.getBoolean( prefixedKey, false );
        }
        catch( ClassCastException e )
        {
            // the value is of the wrong type
            return null;
        }
    }

    @Override
    public void remove( String key )
    {
        checkKey( key );
        prefs.edit().remove( prefixedKey( key ) ).apply();
    }

    @Override
    public String toString()
    {
        return getName();
    }

    private final Context context;
    private SharedPreferences prefs;
    private String realm;
}
