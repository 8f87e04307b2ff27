package com.fenbetia.wps;

import com.fenbetia.spi.Timestamp;

/**
 * LocationCache maintains primary and secondary
 * LocationFixes and expires old LocationFixes.
 */
class LocationCache
{
    /** primary LocationFixes */
    private final AgeLimitedList               primaryCache;
    /** secondary LocationFixes */
    private final AgeLimitedList               secondaryCache;

    /**
     * Construct a LocationCache with the given maximum age.
     * 
     * @param maxAge the maximum age for LocationFixes (in millisec)
     */
    LocationCache(final long maxAge)
    {
        // Both lists use the same maximum age.
        primaryCache = new AgeLimitedList(maxAge);
        secondaryCache = new AgeLimitedList(maxAge);
    }
    
    /**
     * Return the freshest primary LocationFix based on the supplied timestamp and supplied
     * maximum age.
     *
     * @param now the timestamp to use for freshness
     * @param maxAge maximum age of acceptable cached fixes (in millisec)
     */
    LocationFix getPrimary(final Timestamp now, final long maxAge)
    {
        // The maxAge given here can narrow freshness per query, separately from the age limit set
        // at construction.
        return (LocationFix)primaryCache.findFresh(now, maxAge);
    }

    /**
     * Clear all LocationFixes.
     */
    void clear()
    {
        primaryCache.clear();
        secondaryCache.clear();
    }

    /**
     * Discard LocationFixes older than the supplied timestamp.
     * 
     * @param since anything before this Timestamp is discarded
     */
    void expire(final Timestamp since)
    {
        // Both lists are expired against the same cutoff, so they age together.
        primaryCache.removeOlderThan(since);
        secondaryCache.removeOlderThan(since);
    }

    /**
     * Enter copies of the given primary and secondary LocationFix into the cache.
     * 
     * @param primary the primary LocationFix
     * @param secondary the secondary LocationFix
     */
    void put(final LocationFix primary, final LocationFix secondary)
    {
        // both fixes must be present
        assert primary != null && secondary != null;

        // Clones are stored rather than the caller's objects. A null fix throws
        // NullPointerException here whether or not assertions are enabled.
        primaryCache.addItem(primary.clone());
        secondaryCache.addItem(secondary.clone());
    }

    /**
     * Return the first primary element, with no notion of age or freshness.
     */
    LocationFix takePrimary()
    {
        // This can return a fix that is older than any maxAge the caller might use.
        return (LocationFix)primaryCache.first();
    }

    /**
     * Return the primary LocationFixes in the cache that are fresh
     * for the given time and maximum age.
     * 
     * @param now the time now
     * @param maxAge the maximum age allowable
     */
    Iterable listPrimary(final Timestamp now, final long maxAge)
    {
        return primaryCache.freshItems(now, maxAge);
    } 

    /**
     * Return the first secondary element, with no notion of age or freshness.
     */
    LocationFix takeSecondary()
    {
        return (LocationFix)secondaryCache.first();
    }

    /**
     * Return the secondary LocationFixes in the cache that are fresh
     * for the given time and maximum age.
     * 
     * @param now the time now
     * @param maxAge the maximum age allowable
     */
    Iterable listSecondary(final Timestamp now, final long maxAge)
    {
        return secondaryCache.freshItems(now, maxAge);
    }
} // LocationCache
