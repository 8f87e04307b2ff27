package com.fenbetia.wps.cache;

class Block {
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
