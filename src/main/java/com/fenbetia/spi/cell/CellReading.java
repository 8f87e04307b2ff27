/*
 * Holds one immutable cell measurement: the cell identity, a signal in dBm, a wall-clock time in
 * milliseconds, a Timestamp and a sub index, which getTimingAdvance also returns. Readings are
 * ordered by cell, then Timestamp, then signal, then sub index. equals agrees with that order, so
 * two readings are equal only when all four match; timeMillis plays no part.
 */
package com.fenbetia.spi.cell;

import com.fenbetia.spi.Timed;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.util.MathUtil;

public final class CellReading implements CellProvider, Timed, Comparable {

    private final CellIdentity cell;
    private final int signalDbm;
    private final Timestamp clock;
    private final int subIndex;
    private final long timeMillis;

    public CellReading(CellIdentity id, int subindex, int dbm, long millis, Timestamp clok) {
        cell = id;
        subIndex = subindex;
        signalDbm = dbm;
        timeMillis = millis;
        clock = clok;
    }

    /**
     * Clamps ASU to 0..31 and maps it to -113..-51 dBm. For example, ASU 20 gives 20*2-113 = -73,
     * and ASU 99 is clamped to 31 and gives -51.
     */
    static int asuToDbm(int asu) {
        asu = MathUtil.constrain(asu, 0, 31);
        return asu * 2 - 113;
    }

    @Override
    public CellIdentity getCell() {
        return cell;
    }

    public int getSubIndex() {
        return subIndex;
    }

    // The names callers use: the timing advance (held in subIndex), the cell and the clock.
    public int getTimingAdvance() {
        return subIndex;
    }

    public CellIdentity getCellId() {
        return cell;
    }

    public Timestamp getAttributes() {
        return clock;
    }

    public int getSignalDbm() {
        return signalDbm;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    @Override
    public Timestamp getTimestamp() {
        return clock;
    }

    public int compareMeasurement(final CellReading other) {
        // A null reading sorts before this one, so compareTo(null) returns 1.
        if (other == null) {
            return 1;
        }
        int i = cell.compareWith(other.cell);
        if (i != 0) {
            return i;
        }
        i = clock.compareTimestamp(other.clock);
        if (i != 0) {
            return i;
        }
        i = signalDbm - other.signalDbm;
        if (i != 0) {
            return i;
        }
        return subIndex - other.subIndex;
    }

    @Override
    public int compareTo(Object other) {
        return compareMeasurement((CellReading)other);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        try {
            final CellReading m = (CellReading)o;
            return compareMeasurement(m) == 0;
        } catch (ClassCastException ex) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses only the cell and the signal, which equal readings always share, so equal readings
        // get the same hash.
        return cell.hashCode() ^ signalDbm;
    }

    @Override
    public String toString() {
        return "[" + cell.toString() + "," + signalDbm + "," + timeMillis + "ms]";
    }
}
