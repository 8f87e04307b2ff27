package com.fenbetia.spi;

import com.fenbetia.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public final class DurationFormatter {

    /**
     * Construct a string representation of a duration given in seconds, in terms of years, months, weeks, days,
     * hours, minutes, seconds and milliseconds.
     *
     * @param seconds the number of seconds this duration represents
     * @return a formatted representation
     * @see DurationFormatter#formatDuration(Number)
     */
    public static String formatSeconds(Number seconds) {
        // The input is scaled by 1000 before formatting, so 90 becomes 90000 ms and prints "1m
        // 30s".
        return formatSecondsWithPrecision(seconds, 1);
    }

    /**
     * Construct a string representation of a duration given in seconds, in terms of years, months, weeks, days,
     * hours, minutes, seconds and milliseconds.
     *
     * @param seconds the number of seconds this duration represents
     * @return a formatted representation
     * @see DurationFormatter#formatDurationPrecise(Number, long)
     */
    public static String formatSecondsWithPrecision(Number seconds, long precision) {
        return formatScaledMillis(seconds, 1000, precision);
    }

    /**
     * Construct a string representation of a duration in terms of years, months, weeks, days, hours, minutes,
     * seconds and milliseconds.
     *
     * @param quantity   the number of units this duration represents
     * @param multiplier to convert from units to milliseconds
     * @return a formatted representation
     * @see DurationFormatter#formatDuration(Number)
     */
    public static String formatScaledMillis(Number quantity, long multiplier, long precision) {
        // Fractions are dropped by longValue before scaling, and a product beyond the long range
        // wraps around.
        if (quantity != null) {
            quantity = quantity.longValue() * multiplier;
        }

        return formatDurationPrecise(quantity, precision);
    }

    /**
     * Construct a string representation of a duration in terms of years, months, days, hours, minutes and seconds and milliseconds
     *
     * @param milliseconds long integer to be formatted
     * @return a formatted representation
     * @see DurationFormatter#formatDuration(Number)
     */
    public static String formatDuration(Number milliseconds) {
        return formatDurationPrecise(milliseconds, 1);
    }

    /**
     * Construct a string representation of a duration in terms of years, months, days, hours, minutes, seconds and milliseconds
     *
     * @param durationMillis long integer to be formatted
     * @return a formatted representation
     * @see DurationFormatter#formatDurationPrecise(Number, long)
     */
    public static String formatDurationPrecise(Number durationMillis, long precision) {
        String ret;
        // The four sentinel values print as names rather than unit lists.
        if (durationMillis == null) {
            ret = "null";
        } else {
            long millis = durationMillis.longValue();
            if (millis == Long.MAX_VALUE) {
                ret = "max";
            } else if (millis == Long.MIN_VALUE) {
                ret = "min";
            } else if (millis == Long.MAX_VALUE / 2) {
                ret = "max/2";
            } else if (millis == Long.MIN_VALUE / 2) {
                ret = "min/2";
            } else {
                List<String> x = new ArrayList<String>(8);

                // Months count as 30 days and years as 365, each unit taking what the larger ones
                // left; e.g. 3600500 gives "1h 0m 0s 500ms". Negative input gives negative counts,
                // e.g. -1500 gives "-1s -500ms".
                millis = appendUnit(millis, 1000L * 3600L * 24L * 365L, precision, "y", x);
                millis = appendUnit(millis, 1000L * 3600L * 24L * 30L, precision, "mon", x);
                millis = appendUnit(millis, 1000L * 3600L * 24L * 7L, precision, "w", x);
                millis = appendUnit(millis, 1000L * 3600L * 24L, precision, "d", x);
                millis = appendUnit(millis, 1000L * 3600L, precision, "h", x);
                millis = appendUnit(millis, 1000L * 60L, precision, "m", x);
                millis = appendUnit(millis, 1000L, precision, "s", x);
                millis = appendUnit(millis, 1L, precision, "ms", x);

                ret = CollectionUtils.join(x, " ");
            }
        }
        return ret;
    }

    /**
     * Units smaller than precision are skipped, so the value is truncated, not rounded. Leading
     * zero units are skipped unless scale equals precision, and once the remainder is zero no more
     * units are added. With precision 1000: 1500 gives "1s", 500 and 0 give "0s", 3600000 gives
     * "1h".
     */
    private static long appendUnit(long millis, long scale, long precision, String suffix, List<String> spechandler) {
        long count = millis / scale;

        if (precision <= scale
                && (precision >= scale
                        || count != 0
                        || !spechandler.isEmpty())
                && (millis != 0
                        || spechandler.isEmpty())) {
            spechandler.add(count + suffix);
        }

        return millis % scale;
    }

}
