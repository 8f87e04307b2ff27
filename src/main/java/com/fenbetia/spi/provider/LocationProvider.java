package com.fenbetia.spi.provider;

import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.cdma.CdmaLocationProvider;
import com.fenbetia.spi.fused.FusedLocationProvider;
import com.fenbetia.util.Notifier;
import com.fenbetia.wps.LocationFix;

/**
 * Base class for location providers. A provider tracks locations from an underlying engine and
 * notifies its listener about new fixes.
 * <p>
 * Use {@link #create} to get a provider by name: "CDMA", "NETWORK", "GOOGLE" (fused location) or
 * "GPS". Any other name goes to the fallback provider if one is set, or to the Android GPS
 * provider otherwise.
 */
public abstract class
 LocationProvider extends Notifier {

    /**
     * Null provider: ignores requests, never enters power saving, always reports off and has no
     * location.
     */
    public static final LocationProvider NO_PROVIDER = new LocationProvider() {
        @Override
        public LocationProvider createProvider(final ContextSource contextSource,
                                               final String        name) {
            // Returns the shared instance itself, so creating from NO_PROVIDER never builds a new
            // object.
            return this;
        }

        @Override
        public void start(final long period) {
        }

        @Override
        public void startTracking(final long period, final float minDistance) {
        }

        @Override
        public boolean startPowerSaving() {
            return false;
        }

        @Override
        public boolean isTracking() {
            return false;
        }

        @Override
        public void stopTracking() {
        }

        @Override
        public LocationFix getLocation() {
            return null;
        }
    };

    /**
     * Used by create for any name other than CDMA, NETWORK or GOOGLE. While it is null, those
     * names get the Android GPS provider.
     */
    private static LocationProvider fallbackProvider = null;

    /**
     * Names match exactly and case-sensitively, and a null name takes the fallback or GPS path.
     * LocationProviderException can come from the Android provider constructor or the fallback.
     */
    public static LocationProvider create(final ContextSource contextSource,
                                          final String name)
                                          throws LocationProviderException {

        LocationProvider provider;

        if ("CDMA".equals(name)) {
            provider = new CdmaLocationProvider(contextSource);
        } else if ("NETWORK".equals(name)) {
            provider = new AndroidLocationProvider(contextSource, "NETWORK");
        } else if ("GOOGLE".equals(name)) {
            provider = new FusedLocationProvider(contextSource);
        } else if (fallbackProvider != null) {
            provider = fallbackProvider.createProvider(contextSource, name);
        } else {
            // "GPS" and any other name fall through to the AndroidLocationProvider.

            provider = new AndroidLocationProvider(contextSource, "GPS");
        }

        return provider;
    }

    /**
     * Creates a new provider instance.
     *
     * @param contextSource the location context source
     * @param name          the location provider name, e.g. "GPS" or "NETWORK"
     * @return the created LocationProvider instance
     * @throws LocationProviderException if no provider is available
     */
    protected abstract LocationProvider
     createProvider(final ContextSource contextSource, final String name)
                    throws LocationProviderException;

    /**
     * Stops the provider and releases the resources it holds.
     */
    public void
     reset() {
    }

    /**
     * Starts tracking with the given location request period and no minimum distance. Once a new
     * location is received, the {@link Notifier#notifyListener listener} will be notified.
     * <p>
     * The period must not be negative.
     *
     * @param periodMillis requested location acquisition period, in milliseconds
     * @see #startTracking
     */
    public abstract void
     start(final long periodMillis);

    /**
     * Requests location tracking and sets the tracking period and minimum distance.
     *
     * @param periodMillis requested location acquisition period, in milliseconds
     * @param minDistance requested minimum distance for location updates
     * @see #start
     */
    public abstract void
     startTracking(final long periodMillis, final float minDistance);

    /**
     * Asks location provider to switch to the power saving (passive) mode.
     * <p>
     * Power saving mode can be terminated with a call to {@link #stopTracking}.
     *
     * @return {@code true} if power-saving mode was enabled, {@code false} if
     * it is not possible to enter power-saving mode
     * @see #isTracking
     */
    public abstract boolean
     startPowerSaving();

    /**
     * Is this provider on?
     *
     * @return {@code true} if this provider was previously started with {@link #start}
     * or {@code false} otherwise.
     */
    public abstract boolean
     isTracking();

    /**
     * Turns this provider off, assuming it was on in the first place.
     * <p>
     * @see #isTracking
     */
    public abstract void
     stopTracking();

    /**
     * Returns the last location or null if no location is available right now. The fix returned is
     * not necessarily fresh, check its timestamp.
     *
     * @return the last location or null
     */
     public abstract LocationFix
     getLocation();
}
