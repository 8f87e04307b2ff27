package com.dravizo.context;

import com.fenbetia.obfuscation.NotObfuscated;

/**
 * This class represents a demographic entry.
 */
@NotObfuscated
public class Demographic {

    /**
     * Value describing the field.
     */
    public final String value;

    /**
     * Probability of the prediction.
     */
    public final float probability;

    /**
     * Variance of the prediction.
     */
    public final float variance;

    /**
     * Values are stored unchecked; nothing here keeps probability or variance within any range.
     */
    Demographic(final String value,
                final float probability,
                final float variance) {
        this.value = value;
        this.probability = probability;
        this.variance = variance;
    }

    @Override
    public String toString() {
        // Floats print in Java's default form, so 0.5 appears as "0.5".
        return "value:" + value + " prob:" + probability + " var:" + variance;
    }
}
