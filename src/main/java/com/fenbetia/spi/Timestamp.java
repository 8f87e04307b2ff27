package com.fenbetia.spi;

import java.io.Serializable;

/**
 * A platform-specific <i>Timestamp</i>.
 * <p/>
 * This class implements {@link Serializable};
 * {@link RealtimeTimestamp} extends it
 */
public abstract class Timestamp implements Serializable, Comparable {

    /**
     * The value of the timestamp. Units are platform specific and undefined.
     */
    private long timestamp;

    private static Timestamp recycled;

    static {
        recycled = null;
    }

    /**
     * now() runs before subclass fields are set, so a subclass must not read its own fields in
     * now().
     */
    protected Timestamp() {
        timestamp = now();
    }

    /**
     * Obtain a Timestamp <i>before</i> the current by a given number of <i>millis</i>.
     *
     * @param millis the number of milliseconds to offset from this Timestamp when
     *               creating the new Timestamp.
     * @return a new Timestamp <code>millis</code> ms before the current time.
     */
    public static Timestamp before(long millis) {
        Timestamp timestamp = obtain();
        // A negative millis moves the timestamp into the future.
        timestamp.timestamp -= millis;
        return timestamp;
    }

    public static Timestamp offsetFrom(long offset, Timestamp from) {
        Timestamp timestamp = obtain();
        // Only from's value is read; from itself is left unchanged.
        timestamp.timestamp = from.timestamp - offset;
        return timestamp;
    }

    /**
     * Returns a new timestamp set to the current clock reading.
     */
    public static Timestamp obtain() {
        final Timestamp toReturn;
        if (recycled == null) {
            toReturn = new RealtimeTimestamp();
        } else {
            toReturn = recycled.newInstance();
        }
        return toReturn;
    }


    /**
     * get the number of milliseconds since this object was created.
     *
     * @return long number of milliseconds.
     */
    public long elapsed() {
        // Units follow now(); for RealtimeTimestamp this is milliseconds since boot.
        return now() - timestamp;
    }

    /**
     * get the number of milliseconds from this timestamp until another one.
     *
     * @param when Timestamp to compare to
     * @return long number of milliseconds.
     */
    public long millisUntil(Timestamp when) {
        // Positive when when is later than this; e.g. this at 1000 and when at 1500 gives 500.
        return when.millisSince(this);
    }

    protected abstract long now();

    /**
     * calculate the difference between this timestamp and another instance of the same type.
     *
     * @param other {@link Timestamp} to take the difference with
     * @return long difference in milliseconds.
     */
    public long millisSince(Timestamp other) {
        return timestamp - other.timestamp;
    }

    /**
     * compare with another timestamp, the later one ordering first
     *
     * @return -1 if this is later, 1 if it is earlier, 0 if both are equal.
     */
    public int compareTimestamp(Timestamp other) {
        // Descending order: the later timestamp sorts first, so a sorted list starts with the
        // newest.
        return timestamp > other.timestamp ? -1 : timestamp < other.timestamp ? 1 : 0;
    }

    protected abstract Timestamp newInstance();

    /**
     * @see java.lang.Object#clone()
     */
    protected Object clone() {
        // Returns a new timestamp taken now, not a copy of this value.
        return newInstance();
    }

    @Override
    public int compareTo(Object another) {
        // A non-Timestamp argument throws ClassCastException, while equals returns false for one.
        return compareTimestamp((Timestamp) another);
    }

    /**
     * @return true if the obj is an instance of <b>Timestamp</b> and <code>ts == timestamp</code>, false otherwise
     * @see java.lang.Object#equals(Object)
     */
    public boolean equals(Object o) {
        boolean ret;
        if (o == null) {
            ret = false;
        } else {
            try {
                // Compares values only, so timestamps of different subclasses with the same value
                // are equal.
                ret = timestamp == ((Timestamp) o).timestamp;
            } catch (ClassCastException e) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Uses the low 32 bits of the value, consistent with equals.
        return (int) timestamp;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return Long.toString(timestamp);
    }

}
