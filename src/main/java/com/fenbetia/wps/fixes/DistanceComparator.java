/*
 * Orders location fixes by the tile key TileUtils computes from their latitude and longitude at
 * the level given to the constructor, so fixes with equal keys compare as equal.
 */
package com.fenbetia.wps.fixes;

import com.fenbetia.util.TileUtils;
import com.fenbetia.wps.LocationFix;

import java.util.Comparator;

class DistanceComparator implements Comparator
{

    public DistanceComparator(final int scale)
    {
        radius = scale;
    }

    @Override
    public int compare(final Object a, final Object b) { return compareDistance((LocationFix) a, (LocationFix) b); }

    public int compareDistance(final LocationFix a, final LocationFix b)
    {
        final long ka = TileUtils.tileKey(a.getLatitude(), a.getLongitude(), radius);
        final long kb = TileUtils.tileKey(b.getLatitude(), b.getLongitude(), radius);

        // Compares explicitly because subtracting two long keys could overflow an int.
        return ka < kb ? -1 : (ka == kb ? 0 : 1);
    }

    private final int radius;
}
