package com.fenbetia.wps.cache;

/**
 * Bit range of one header entry; findNearest adds each delta to startTime.
 */
class Span {
    final long start;          // bit pos file buffer start of probe
    final int length;          // number of bits in the probe
    final long startTime;      // time stamp of the probe

    Span(long start, int length, long startTime) {
        this.start = start;
        this.length = length;
        this.startTime = startTime;
    }
}
