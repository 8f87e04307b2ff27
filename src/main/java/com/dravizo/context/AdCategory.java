package com.dravizo.context;

import com.fenbetia.obfuscation.NotObfuscated;

/**
 * This class represents an ad category.
 *
 * In addition to tiered IAB categories, it holds an "adWords" string - usually
 * a phrase or single word.
 */
@NotObfuscated
public class AdCategory {

    /**
     * The ad words phrase for this category.
     */
    public final String adWords;

    /**
     * The first Tier IAB Category value (e.g. IAB1, IAB12).
     */
    public final String iabTier1;

    /**
     * The second Tier IAB Category value (e.g. IAB1-1, IAB1-4, IAB12-3, and IAB12-33).
     */
    public final String iabTier2;

    /**
     * Instances are created only within this package. Values are stored as given, nulls included.
     */
    AdCategory(final String adWords,
               final String iabTier1,
               final String iabTier2) {
        this.adWords = adWords;
        this.iabTier1 = iabTier1;
        this.iabTier2 = iabTier2;
    }

    @Override
    public String toString() {
        // Each value is single-quoted, so a null prints as 'null'.
        return "adWords:'" + adWords + "' iabTier1:'" + iabTier1 + "' iabTier2:'" + iabTier2 + "'";
    }
}
