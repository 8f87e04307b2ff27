/*
 * Reports a match when some connection in a batch has entered a monitored state that differs from
 * the state last recorded for it, and remembers each connection's state between calls.
 */
package com.fenbetia.spi.connection;

import com.fenbetia.spi.connection.ConnectionInfo.ConnectionState;
import com.fenbetia.spi.report.Logger;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A {@link ConnectionFilter} which matches when a known connection changes into one of the
 * monitored states.
 */
public class ConnectionStateFilter implements ConnectionFilter
{
    private static final Logger logger = Logger.getLogger(ConnectionStateFilter.class);

    /**
     * Keyed by ConnectionInfo, whose equality uses only the connection id, so each put replaces
     * the previous state recorded for that connection.
     */
    private final Map lastStates = new HashMap();

    private final Set monitoredStates;

    public ConnectionStateFilter()
    {
        this(EnumSet.allOf(ConnectionState.class));
    }

    public ConnectionStateFilter(final EnumSet monitoredStates)
    {
        if (monitoredStates == null) {
            throw new IllegalArgumentException("Monitored state should not be null");
        }
        this.monitoredStates = monitoredStates;

        logger.debug("monitored states: " + monitoredStates);
    }

    @Override
    public boolean matches(final Collection connections)
    {
        // A null batch discards all history, so the next batch matches on any monitored state.
        if (connections == null) {
            lastStates.clear();
            return false;
        }

        final boolean debug = logger.isDebugEnabled();
        boolean match = false;
        for (final Iterator it = connections.iterator(); it.hasNext();) {
            final ConnectionInfo info = (ConnectionInfo) it.next();

            final ConnectionState state = info.getState();
            // A connection never seen before has no recorded state, so any monitored state
            // matches. With only CONNECTED monitored, CONNECTED then IDLE gives false but records
            // IDLE, and a later CONNECTED matches again. The loop never stops early, so every
            // connection's state is recorded.
            if (monitoredStates.contains(state) && state != lastStates.get(info)) {
                match = true;

                if (debug) {
                    logger.debug("connection matching filter: " + info);
                }
            }

            // update current state
            lastStates.put(info, state);
        }

        return match;
    }
}
