package com.fenbetia.wps.cache;

class Query {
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
