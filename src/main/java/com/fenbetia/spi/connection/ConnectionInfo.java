/*
 * Immutable snapshot of one network connection: an identifier plus its type, state and speed, each
 * taken from the nested enums. Identity rests on the identifier alone, so two snapshots of the
 * same connection taken in different states compare equal. That lets them serve as map keys that
 * follow one connection over time.
 */
package com.fenbetia.spi.connection;

public class ConnectionInfo
{
    public enum ConnectionType
    {
        UNKNOWN,
        WIRED,
        WIRELESS,
        MOBILE
    }

    public enum ConnectionState
    {
        UNKNOWN,
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        IDLE
    }

    public enum ConnectionSpeed
    {
        UNKNOWN,
        FAST,
        SLOW
    }

    /**
     * May be null; all snapshots with a null identifier are equal to each other.
     */
    private final Object connectionId;

    private final ConnectionType type;

    private final ConnectionState state;

    private final ConnectionSpeed speed;

    public ConnectionInfo(final Object connectionId,
                          final ConnectionType type,
                          final ConnectionState state,
                          final ConnectionSpeed speed)
    {
        this.connectionId = connectionId;
        this.type = type;
        this.state = state;
        this.speed = speed;
    }

    public ConnectionType getType()
    {
        return type;
    }

    public ConnectionState getState()
    {
        return state;
    }

    /**
     * Compares only connectionId and ignores type, state and speed, so the same id seen first as
     * CONNECTING and then as CONNECTED gives two equal objects.
     */
    @Override
    public boolean equals(final Object o)
    {
        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }

        final ConnectionInfo other = (ConnectionInfo) o;
        if (connectionId == null) {
            if (other.connectionId != null) {
                return false;
            }
        } else if (!connectionId.equals(other.connectionId)) {
            return false;
        }

        return true;
    }

    /**
     * Hashes only connectionId to stay consistent with equals; a null id gives 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((connectionId == null) ? 0 : connectionId.hashCode());
        return result;
    }

    @Override
    public String toString()
    {
        return "[ConnectionInfo: id=" + connectionId + ", type=" + type + ", state=" + state
               + ", speed=" + speed + "]";
    }
}
