/*
 * Immutable pair of a label and a whole-number percent; toString always uses the US locale, so
 * label "scan" with 40 prints "scan at 40%".
 */
package com.fenbetia.spi.activity;

import java.util.Locale;

public class PercentReading {
    /**
     * Label value.
     */
    public final String label;

    /**
     * Percent value.
     */
    public final int percent;

    public PercentReading(String label, int percent) {
        this.label = label;
        this.percent = percent;
    }

    public String toString() {
        return String.format(Locale.US, "%s at %d%%", label, percent);
    }
}
