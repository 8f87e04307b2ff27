package com.fenbetia.wps;

import com.fenbetia.wps.fixes.LocationSnapshot;

import java.util.Collections;
import java.util.List;

/**
 * Helper class for storing results, ordered by priority
 */
class ResultEntry implements Comparable
{
    /**
     * The result code
     */
    final WPSReturnCode returnCode;
    
    /**
     * The items, unmodifiable
     */
    final List          items;
    
    /**
     * The location provider
     */
    final LocationSnapshot provider;
    
    /**
     * The priority (numerically lower priority is better)
     */
    final int           priority;

    /**
     * The index
     */
    final int           index;

    /**
     * constructor
     * @param returnCode the result code
     * @param items the items
     * @param provider the location provider
     * @param priority the priority
     * @param index the index
     */
    ResultEntry(WPSReturnCode returnCode, List items, LocationSnapshot provider,
                int priority, int index)
    {
        this.returnCode = returnCode;
        // Null items stay null. Otherwise callers get a read-only view, and changes made through
        // the list passed in still show through it.
        this.items = items != null ? Collections.unmodifiableList(items) : null;
        this.provider = provider;
        this.priority = priority;
        this.index = index;
    }
    
    /**
     * Compare two entries to determine which one should be sent first
     * @param other the entry to compare
     * @return an integer <0, 0, or >0 depending on whether this entry should come before,
     *         equal to, or after the other entry
     */
    public int compareWith(ResultEntry other)
    {
        // Only priority decides the order. index is not consulted, so entries with equal priority
        // compare as equal.
        final int diff = this.priority - other.priority;

        return diff;
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Object o)
    {
        // Throws ClassCastException for anything that is not a ResultEntry.
        return compareWith((ResultEntry)o);
    }
}
