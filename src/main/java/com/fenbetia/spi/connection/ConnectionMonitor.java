package com.fenbetia.spi.connection;

import com.fenbetia.spi.ContextSource;
import com.fenbetia.util.Notifier;

import java.util.Collection;

/**
 * This class wraps the various implementations of network connection monitoring that exist on the
 * different supported platforms.
 * <p>
 * Instances of this class may be configured with a {@link ConnectionFilter},
 * in which case that filter will be invoked each time the platform reports
 * that the status of the network connection has changed.  Only if the implementation
 * of that filter indicates that the change is interesting will clients of this
 * class receive a notification.
 * </p>
 */
public abstract class ConnectionMonitor extends Notifier
{
    /**
     * Allows the platform to override the platform default monitor implementation with something
     * else.
     */
    private static ConnectionMonitor instance;

    /**
     * Guarded by this object's lock, as are setListener and notifyListener.
     */
    private ConnectionFilter connectionFilter;

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    ConnectionMonitor()
    {}

    /**
     * Creates and configures an instance of this class to use as the source of connection
     * monitoring data for this device, but does not start it.
     */
    public static ConnectionMonitor create(final ContextSource contextSource)
    {
        // With no override set, the platform default is built. Otherwise the override acts as a
        // factory.
        if (instance == null) {
            return new PlatformConnectionMonitor(contextSource);
        } else {
            return instance.createPlatformMonitor(contextSource);
        }
    }

    protected abstract ConnectionMonitor createPlatformMonitor(final ContextSource contextSource);

    public abstract void startMonitoring();

    public abstract void stopMonitoring();

    public synchronized void setListener(final ConnectionFilter listener)
    {
        this.connectionFilter = listener;
    }

    /**
     * Gets the most recent network connection states recorded by this monitor.
     * 
     * @return collection of {@link ConnectionInfo} objects
     */
    public abstract Collection getConnections();

    @Override
    public synchronized void notifyListener()
    {
        // See if the filter is interested in that new network connection state before
        // notifying the client about it.
        final ConnectionFilter filter = connectionFilter;
        // The filter is called once per change under the lock, so a stateful filter sees changes
        // in order.
        if (filter != null) {
            final Collection connections = getConnections();
            // With a filter set, subscribers hear only the changes it accepts.
            if (filter.matches(connections)) {
                super.notifyListener();
            }
        } else {
            // Without a filter, every reported change is passed on.
            super.notifyListener();
        }
    }
}
