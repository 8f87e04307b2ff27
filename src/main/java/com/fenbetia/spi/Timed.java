package com.fenbetia.spi;

import java.util.Comparator;

public interface Timed {

    // orders the latest timestamp first
    public static Comparator byTimestamp = new Comparator<Timed>() {
        public int compare(Timed timed0, Timed timed1) {
            final Timestamp ts0 = timed0.getTimestamp();
            final Timestamp ts1 = timed1.getTimestamp();

            // A null timestamp on either side throws NullPointerException; equal timestamps
            // compare as 0.
            return ts0.compareTimestamp(ts1);
        }
    };

    /**
     * @return the Timestamp of the object.
     */
    public Timestamp getTimestamp();

}
