package com.fenbetia.wps.cache;

import com.fenbetia.wps.Location;

import java.util.Collection;
import java.util.LinkedList;

class SearchUtil {
    private final static boolean assertionsOff = true;

    /**
     * Rejects zero and negative values; a byte above 127 reads as negative.
     */
    static byte checkPositive(byte x) throws LookupException {
        if (x <= 0) {
            throw new LookupException("read incorrect zero data");
        }

        return x;
    }

    /**
     * For example, 3_000_000_000L throws instead of wrapping.
     */
    static int toInt(long x) throws LookupException {
        if (x < Integer.MIN_VALUE || x > Integer.MAX_VALUE) {
            throw new LookupException("number too large for integer");
        }

        return (int) x;
    }

    /**
     * Logical shift, so high bits fill with zeros; the result keeps only the low 32 bits.
     */
    static int unsignedShift(long x, int bits) {
        return (int) (x >>> bits);
    }

    /**
     * Clears every bit at and above position mask, then ORs setValue in at that position. Example:
     * bits 0xFF, setValue 1, mask 4 gives 0x0F | 0x10 = 0x1F. A negative setValue is
     * sign-extended.
     */
    static long setBits(long bits, int setValue, int mask) {
        bits &= ~(-1L << mask);
        bits |= (long) setValue << mask;
        return bits;
    }

    /**
     * Each probe is a variable-length time delta followed by a totalSpan-bit record. Times must
     * ascend, since the scan stops at the first time above query.high. Returns the in-range probe
     * closest to query.target, keeping the earlier one on a tie, or null.
     */
    static Match findNearest(Query query, BitReader reader, Block level, Span span) {
        long delta = query.target - span.startTime;
        reader.setWindow(span.start, span.length);

        // bufferStart converts window-relative positions back to absolute bit offsets, so
        // Match.offset points at the record after the delta.
        long bufferStart = span.start - reader.position();
        long currTime = span.startTime;

        // traverse signed deltas while also bound checking and finding
        // the AP with the nearest time
        Match bestMatch = null;
        long bestDelta = Long.MAX_VALUE;
        // Requires room for one record plus at least 8 bits of delta.
        while (reader.remaining() >= level.totalSpan() + 8) {
            long timeDelta = reader.readVarLong();
            currTime += timeDelta;
            delta -= timeDelta;
            if (currTime < query.low) {
                // skipping over probes with too early timestamps
                reader.skip(level.totalSpan());
                continue;
            }

            if (currTime > query.high) {
                // no more probes with timestamps within [low, high]
                return bestMatch;
            }

            long absDelta = Math.abs(delta);
            if (absDelta < bestDelta) {
                bestDelta = absDelta;
                bestMatch = new Match(currTime, reader.position() + bufferStart);
            }

            reader.skip(level.totalSpan());
        }

        return bestMatch;
    }

    /**
     * Estimate the location for a key by searching one level of the index.
     *
     * @param query search parameters
     * @param reader reader
     * @param level bucket details
     * @param threshold bit width of each stored timestamp
     * @return a location estimate for the access point if found
     */

    static Estimate estimate(Query query, BitReader reader, Block level, byte threshold) {
        // Across spans, a later span replaces the best match only when strictly closer.
        Match bestMatch = null;
        for (Span span : (Collection<Span>) collectCandidates(query, reader, level, threshold)) {
            Match testMatch = findNearest(query, reader, level, span);
            if (testMatch == null) {
                continue;
            }

            if (bestMatch == null || testMatch.isCloserThan(bestMatch, query.target)) {
                bestMatch = testMatch;
            }
        }

        if (bestMatch == null) {
            // no good set of APs have been found
            return null;
        }

        // decode location
        reader.setWindow(bestMatch.offset, level.totalSpan());
        // The long cast keeps the base plus the read value from overflowing int. Example: scale
        // 1/4096, latBase 163840, read value 2048 gives 40.5.
        double lat = level.scale * (((long) level.latBase) + reader.readBits(level.latBits));
        double lng = level.scale * (((long) level.lonBase) + reader.readBits(level.lonBits));
        // Wraps the upper half of the range, so 190 becomes -170.
        if (lng >= 180) {
            lng -= 360;
        }

        if (!assertionsOff && !(-90 <= lat && lat < 90 && -180 <= lng && lng < 180)) {
            throw new AssertionError();
        }

        // decode signal strengths
        int[] counts = new int[level.rssiCounts.length];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = reader.readBits(level.rssiCounts[i]);
        }

        return
            new Estimate(new Location(lat, lng), counts, (int) (bestMatch.time - query.target));
    }

    /**
     * Sums in a short; a negative byte subtracts.
     */
    static short sumBytes(byte[] arr) {
        short sum = 0;
        for (byte i : arr) {
            sum += i;
        }

        return sum;
    }

    /**
     * Shifts arr[0..ind-1] right by one. Example: [A,B,C,D] with ind 2 becomes [C,A,B,D]; ind 0
     * leaves it unchanged.
     */
    static void moveToFront(Object[] arr, int ind) {
        Object tmp = arr[ind];
        System.arraycopy(arr, 0, arr, 1, ind);
        arr[0] = tmp;
    }

    static Collection collectCandidates(Query query, BitReader reader, Block level, byte threshold) {
        Collection candidates = new LinkedList();
        reader.setRegion(BitReader.toBits(level.startA), BitReader.toBits(level.startB));

        // the header holds a timestamp per entry and a 16-bit length for all but the last entry;
        // the entries start at the next byte boundary after it
        int offset = level.count * (threshold + 16) - 16;
        long bufferStart = BitReader.toBits(BitReader.toBytesCeil(reader.position() + offset));

        long currTime = reader.readLong(threshold);
        if (query.high < currTime) {
            return candidates;
        }

        if (level.count == 1) {
            if (query.low > currTime) {
                return candidates;
            }

            // a single entry spans the rest of the region
            candidates.add(new Span(bufferStart, (int) reader.remaining(), currTime));
            return candidates;
        }

        // bit offset of the current entry from bufferStart
        int entryStart = 0;
        long nextTime;

        // read each time/length pair but skip entries outside the query bounds
        for (int i = 1; i < level.count; i++) {
            nextTime = reader.readLong(threshold);
            int entryLength = reader.readBits(16);
            if (query.high < currTime) {
                return candidates;
            }

            if (query.target == currTime) {
                // This window holds exactly one delta-plus-record, so findNearest's loop runs
                // once.
                candidates.add(new Span(bufferStart + entryStart, level.totalSpan() + 8, currTime));
                return candidates;
            }

            // An entry covers times from currTime up to nextTime, so it can hold in-range probes
            // only when low is below nextTime.
            if (query.low < nextTime) {
                candidates.add(new Span(entryStart + bufferStart, entryLength, currTime));
            }

            entryStart += entryLength;

            // for last time
            if ((i ==  level.count - 1) &&
                query.high >= nextTime && query.low <= nextTime)
            {
                // The last entry has no stored length, so it gets a one-probe window.
                candidates.add(new Span(bufferStart + entryStart, level.totalSpan() + 8, nextTime));
            }

            currTime = nextTime;
        }

        return candidates;
    }

    static class Block {
        int count;
        int startA, startB;  // byte offset and byte length of the entry region
        long[] offsets;
        int latBase, lonBase;  // base location for this level
        byte latBits, lonBits;  // bit lengths of quantized lat/lon positions
        double scale;  // position scale
        byte[] rssiCounts;  // the number of bits each signal bin takes

        /**
         * Summed through a short, so a negative width reduces the total.
         */
        int sumCounts() {
            return SearchUtil.sumBytes(rssiCounts);
        }

        /**
         * Bits in one stored record. Example: lat 20, lon 21, bins {4,3} give 48.
         */
        int totalSpan() {
            return latBits + lonBits + sumCounts();
        }
    }

    static class Query {
        final long target;
        final long low;
        final long high;

        /**
         * low and high equal target, so only an exact key matches.
         */
        Query(long target) {
            this(target, target, target);
        }

        Query(long target, long low, long high) {
            this.target = target;
            this.low = low;
            this.high = high;
        }

        /**
         * Applies setBits with the same value and position to all three bounds.
         */
        Query(Query other, int bits, int mask) {
            this(SearchUtil.setBits(other.target, bits, mask),
                 SearchUtil.setBits(other.low, bits, mask),
                 SearchUtil.setBits(other.high, bits, mask));
        }
    }

    static class Estimate {
        final Location location;
        final int[] counts;  // signal strength histogram
        final int delta;  // difference between the matched and the target time stamp

        Estimate(Location location, int[] counts, int delta) {
            this.location = location;
            this.counts = counts;
            this.delta = delta;
        }

        /**
         * Shares the same counts array as the source, so changes to one show in both.
         */
        Estimate(Estimate estimate) {
            this(estimate.location, estimate.counts, estimate.delta);
        }
    }

    /**
     * Bit range of one header entry; findNearest adds each delta to startTime.
     */
    static class Span {
        final long start;          // bit pos file buffer start of probe
        final int length;          // number of bits in the probe
        final long startTime;      // time stamp of the probe

        Span(long start, int length, long startTime) {
            this.start = start;
            this.length = length;
            this.startTime = startTime;
        }
    }

    static class Match {
        final long time;  // time stamp
        final long offset;  // bit position at start of match within buffer

        Match(long time, long offset) {
            this.time = time;
            this.offset = offset;
        }

        /**
         * Strict comparison, so on a tie other counts as closer.
         */
        boolean isCloserThan(Match other, long target) {
            return Math.abs(time - target) < Math.abs(other.time - target);
        }
    }
}
