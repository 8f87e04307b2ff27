package com.fenbetia.spi.geofence;

import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.fused.GoogleGeofenceManager;
import com.fenbetia.util.Notifier;

public abstract class GeofenceManager extends Notifier
{
    /**
     * Shared do-nothing manager, returned for any provider other than "GOOGLE" when no override is
     * installed.
     */
    private static final GeofenceManager NO_OP = new GeofenceManager()
    {
        @Override
        public void setListener(final GeofenceListener listener)
        {}

        @Override
        public void removeGeofence(final String requestId)
        {}

        @Override
        public void addGeofence(final GeofenceRegion geofence)
        {}

        @Override
        protected GeofenceManager newInstance(final ContextSource contextSource,
                                              final String provider)
        {
            return null;
        }
    };

    /**
     * Allows the platform to override the platform default geofence manager implementation with
     * something else.
     */
    private static GeofenceManager instance = null;

    public static GeofenceManager create(final ContextSource contextSource,
                                         final String provider) throws GeofenceException
    {
        // An installed override takes priority over the provider name.
        if (instance != null) {
            return instance.newInstance(contextSource, provider);
        } else if ("GOOGLE".equals(provider)) {
            return new GoogleGeofenceManager(contextSource);
        } else {
            return NO_OP;
        }
    }

    /**
     * Creates a new instance of GeofenceManager for the given provider setting.
     * 
     * @param contextSource object providing context (e.g., associated {@link android.content.Context}).
     * @param provider the geofence provider name
     * @return the new geofence manager
     */
    protected abstract GeofenceManager newInstance(final ContextSource contextSource,
                                                   final String provider);

    /**
     * Sets the listener that handles notifications.
     * 
     * @param listener the listener to notify when geofences are triggered
     */
    public abstract void setListener(final GeofenceListener listener);

    /**
     * Adds a geofence to the current set of geofences.
     * 
     * @param geofence the geofence to add
     */
    public abstract void addGeofence(final GeofenceRegion geofence);

    /**
     * Removes a geofence from the current set of geofences.
     * 
     * @param requestId the identifier of the geofence to remove
     */
    public abstract void removeGeofence(final String requestId);
}
