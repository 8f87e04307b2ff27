package com.fenbetia.wps.cache;

class Match {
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
