package com.fenbetia.wps.cache;

/**
 * An estimate plus the offsets of the block it came from. offsets is null when the table stores
 * none.
 */
class Match extends SearchUtil.Estimate
{
    final long[] offsets; // offsets stored with the matched block

    Match(SearchUtil.Estimate est, long[] offsets)
    {
        super(est);
        this.offsets = offsets;
    }
}
