package com.fenbetia.wps.tiling;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Describes the source of a tile's data: AP, GSM, UMTS, or LTE.
 */
public enum TileType {
    AP,
    GSM,
    UMTS,
    LTE
    ;

    public static final Set AP_TYPES = Collections.unmodifiableSet(EnumSet.of(AP));
    /**
     * AP_TYPES is a wrapper, not an EnumSet, so copyOf needs it non-empty. The result is GSM, UMTS
     * and LTE.
     */
    public static final Set NON_AP_TYPES = Collections.unmodifiableSet(EnumSet.complementOf(EnumSet.copyOf(AP_TYPES)));

    /**
     * Cached because values() returns a new array on each call.
     */
    private final static TileType[] VALUES = values();

    /**
     * The lower-case form is what appears in tile names, e.g. "gsm".
     */
    private final String lowerName = name().toLowerCase();

    /**
     * Looks up a TileType by its name, in a case-insensitive fashion.
     *
     * @param name the name to use
     *
     * @return the corresponding TileType, or null if a TileType with that name doesn't exist
     */
    public static TileType parse(final String name) {
        for (TileType type : VALUES) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return lowerName;
    }
}
