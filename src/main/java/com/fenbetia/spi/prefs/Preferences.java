package com.fenbetia.spi.prefs;

import com.fenbetia.spi.ContextSource;

public abstract class Preferences
{
    /**
     * Gets a {@link Preferences} instance.
     * It is expected to open and close a realm around usage.
     *
     * @param context provides the context to use
     * @return a {@link Preferences} instance
     */

    public static Preferences getInstance( ContextSource context )
    {
        // Each call returns a new instance that starts closed. The caller must open a realm before
        // any get, put or remove, and close it afterwards. When instance is set, it only serves as
        // a factory through createFor.
        return (instance == null) ? new AndroidPreferences( context )
                : instance.createFor( context );
    }

    /**
     * Creates a {@link Preferences} instance for the given context.
     *
     * @param context provides the context to use
     * @return a {@link Preferences} instance
     */

    protected abstract Preferences createFor( ContextSource context );

    /**
     * Closes this instance.
     */

    public abstract void close();

    /**
     * Opens a realm in this instance.
     *
     * @param newRealm the new realm
     * @return true if successful
     * @throws IllegalArgumentException if the realm is null or empty
     */

    public abstract boolean open( String newRealm );

    /**
     * Stores a preference.
     *
     * @param key the key for the preference
     * @param value the value for the preference
     * @return true if successful
     * @throws IllegalStateException if not open
     * @throws IllegalArgumentException if the key is null or empty
     */

    public abstract boolean put( String key, String value );

    /**
     * Retrieves a string preference.
     *
     * @param key the key for the preference
     * @return value the retrieved preference (if <code>null</code>, nothing
     *         was found)
     * @throws IllegalStateException if not open
     * @throws IllegalArgumentException if the key is null or empty
     */

    public abstract String getString( String key );

    /**
     * Retrieves an int preference.
     *
     * @param key the key for the preference
     * @return value the retrieved preference (if <code>null</code>, nothing
     *         was found)
     * @throws IllegalStateException if not open
     * @throws IllegalArgumentException if the key is null or empty
     */

    public abstract Integer getInt( String key );

    /**
     * Retrieves a long preference.
     *
     * @param key the key for the preference
     * @return value the retrieved preference (if <code>null</code>, nothing
     *         was found)
     * @throws IllegalStateException if not open
     * @throws IllegalArgumentException if the key is null or empty
     */

    public abstract Long getLong( String key );

    /**
     * Retrieves a float preference.
     *
     * @param key the key for the preference
     * @return value the retrieved preference (if <code>null</code>, nothing
     *         was found)
     * @throws IllegalStateException if not open
     * @throws IllegalArgumentException if the key is null or empty
     */

    public abstract Float getFloat( String key );

    /**
     * Retrieves a double preference.
     *
     * @param key the key for the preference
     * @return value the retrieved preference (if <code>null</code>, nothing
     *         was found)
     * @throws IllegalStateException if not open
     */

    public abstract Double getDouble( String key );

    /**
     * Retrieves a boolean preference.
     *
     * @param key the key for the preference
     * @return value the retrieved preference (if <code>null</code>, nothing
     *         was found)
     * @throws IllegalStateException if not open
     * @throws IllegalArgumentException if the key is null or empty
     */

    public abstract Boolean getBoolean( String key );

    /**
     * Removes a preference.
     *
     * @param key the key for the preference
     * @throws IllegalStateException if not open
     * @throws IllegalArgumentException if the key is null or empty
     */

    public abstract void remove( String key );

    /**
     * When this is null, getInstance falls back to AndroidPreferences.
     */
    private static Preferences instance;
}
