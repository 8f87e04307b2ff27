/*
 * Keeps, for each access point, an age-limited list of recent records, plus a window holding one
 * timestamp marker per scan batch and a running count of the records it stores. addScans stores
 * each record unless it equals the first record kept for that AP. It then adds a marker for the
 * batch and expires old records and markers against the same time, dropping APs whose list has
 * become empty. collectAllSamples reads back the channel value of each AP's fresh records, and the
 * count getters feed observation statistics.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.Timed;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.wifi.AccessPointRecord;
import com.fenbetia.spi.wifi.MacAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class ApSampleHistory {
    private static final boolean assertionsOff = !ApSampleHistory.class.desiredAssertionStatus();

    /**
     * Every list held here is non-empty, because addScan creates each list with one record and
     * expire removes an AP as soon as its list empties.
     */
    private Map<MacAddress, AgeLimitedList<AccessPointRecord>> entries;
    private AgeLimitedList<Timed> globalWindow;
    /**
     * Raised once per stored record and lowered by the value each removeOlderThan call returns, so
     * it follows the records held across all APs.
     */
    private int sampleCount;
    private final long windowMillis;

    /**
     * Returns null only for an AP without a list. For keys taken from entries it returns the
     * channel of each record that freshItems yields, which may be an empty list.
     */
    private List<Integer> collectApSamples(MacAddress ap, long maxAge, Timestamp now) {
        AgeLimitedList<AccessPointRecord> samples = entries.get(ap);
        if (samples == null)
            return null;

        List<Integer> channels = new ArrayList<Integer>();
        for (AccessPointRecord rec : samples.freshItems(now, maxAge)) {
            channels.add(rec.getChannel());
        }
        return channels;
    }

    private void expire(Timestamp now) {
        for (Iterator<Map.Entry<MacAddress, AgeLimitedList<AccessPointRecord>>> it = entries.entrySet().iterator(); it.hasNext();) {
            Map.Entry<MacAddress, AgeLimitedList<AccessPointRecord>> e = it.next();
            AgeLimitedList<AccessPointRecord> rs = e.getValue();
            int expired = rs.removeOlderThan(now);
            sampleCount -= expired;
            // Removing emptied APs keeps getApCount limited to APs that still hold a record, and
            // StationaryDetector divides by that count.
            if (rs.size() == 0) {
                it.remove();
            }
        }
        globalWindow.removeOlderThan(now);
    }

    private boolean addScan(AccessPointRecord record) {
        // skips the scan if it equals the first stored record for this AP
        AgeLimitedList<AccessPointRecord> rs = entries.get(record.getCell());
        if (rs == null) {
            rs = new AgeLimitedList<AccessPointRecord>(windowMillis);
            rs.addItem(record);
            entries.put(record.getCell(), rs);
        } else {
            if (!assertionsOff && !(rs.size() > 0)) {
                throw new AssertionError();
            }
            AccessPointRecord last = rs.first();

            // An equal record is neither stored nor counted and returns false, so addScans leaves
            // it out of newRecords.
            if (last.equals(record)) {
                return false;
            } else {
                rs.addItem(record);
            }
        }
        sampleCount++;
        return true;
    }

    ApSampleHistory(long windowMillis) {
        this.windowMillis = windowMillis;
        reset();
    }

    List<List<Integer>> collectAllSamples(long maxAge, Timestamp earlyTime) {
        List<List<Integer>> accumulator = new ArrayList<List<Integer>>();

        for (MacAddress ap : entries.keySet()) {
            List<Integer> powers = collectApSamples(ap, maxAge, earlyTime);

            accumulator.add(powers);
        }

        return accumulator;
    }

    void reset() {
        // The constructor calls this, so all state is first created here. A later call drops every
        // record and marker and zeroes the count.
        globalWindow = new AgeLimitedList<Timed>(windowMillis);
        entries = new HashMap<MacAddress, AgeLimitedList<AccessPointRecord>>();
        sampleCount = 0;

    }

    void addScans(List<AccessPointRecord> newScans, final Timestamp now,
            List<AccessPointRecord> newRecords) {
        for (AccessPointRecord rec : newScans) {
            if (addScan(rec) && newRecords != null) {
                newRecords.add(rec);
            }
        }

        // One marker is added per call, even for an empty scan list, so getGlobalSize counts scan
        // batches still inside the window.
        Timed t = new Timed() {
            @Override
            public Timestamp getTimestamp() {
                return now;
            }
        };
        globalWindow.addItem(t);
        // Expiring after the additions applies the same now to the new items and the old ones.
        expire(now);
    }

    int getApCount() {
        return entries.size();
    }

    int getSampleCount() {
        return sampleCount;
    }

    int getGlobalSize() {
        return globalWindow.size();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        for (Iterator<Map.Entry<MacAddress, AgeLimitedList<AccessPointRecord>>> it = entries.entrySet().iterator(); it.hasNext();) {
            Map.Entry<MacAddress, AgeLimitedList<AccessPointRecord>> e = it.next();
            sb.append("[");

            boolean nestedFirst = true;

            for (AccessPointRecord s : e.getValue()) {
                if (!nestedFirst) {
                    sb.append(", ");
                }
                nestedFirst = false;
                sb.append(s.toString());
            }
            sb.append("]");
            sb.append("\n");
        }

        // Each AP line is at least "[]\n", so this only drops the final newline. An empty map
        // yields an empty string.
        if (sb.length() > 1) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }
}
