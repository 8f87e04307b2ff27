package com.fenbetia.spi.connection;

import java.util.Collection;

/**
 * An interface used by {@link ConnectionMonitor} to determine whether it should notify its
 * subscribers about a network state change.
 */
public interface ConnectionFilter
{
    /**
     * Decides whether a connection change is reported. Implementations may keep state between
     * calls.
     */
    boolean matches(Collection connections);
}
