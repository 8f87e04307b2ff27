package com.fenbetia.wps.fixes;

import com.fenbetia.wps.LocationFix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static com.fenbetia.spi.cell.CellProvider.COMPARATOR;
import static com.fenbetia.spi.wifi.MacAddressed.BY_MAC;
import static com.fenbetia.util.CollectionUtils.compareElements;

/**
 * A snapshot at a particular point in time of the location state that includes current Wifi, Cell and GPS data, as well
 * as a set of fixes on that known Wifi, Cell and GPS data.
 */
public final class LocationSnapshot implements Comparable
{
    public LocationSnapshot(final LocationSet set)
    {
        this(set, Collections.emptyList(), null, null);
    }
    public LocationSnapshot(final LocationSet set, final List fixes, final LocationFix primary, final LocationFix secondary)
    {
        this.set = set;
        // Copied, so later changes to the caller's list do not show in the snapshot.
        this.fixes = Collections.unmodifiableList(new ArrayList(fixes));
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Orders by Wi-Fi, cell, best GPS fix, primary, secondary, then fixes. A null fix sorts before
     * a non-null one.
     */
    public int compareWith(final LocationSnapshot b)
    {
        if (this == b) return 0;
        int diff;
        if ((diff = compareElements(set.getWifi(), b.set.getWifi(), BY_MAC)) != 0) return diff;
        if ((diff = compareElements(set.getCell(), b.set.getCell(), COMPARATOR)) != 0) return diff;
        if ((diff = fixComparator.compare(set.getBestGps(), b.set.getBestGps())) != 0) return diff;
        if ((diff = fixComparator.compare(primary, b.primary)) != 0) return diff;
        if ((diff = fixComparator.compare(secondary, b.secondary)) != 0) return diff;
        return compareElements(fixes, b.fixes, fixComparator);
    }

    /**
     * Returns the location set this snapshot was created with.
     */
    public LocationSet getSet()
    {
        return set;
    }

    /**
     * Returns the list of location fixes this snapshot was created with.
     */
    public List getFixes()
    {
        return fixes;
    }

    /**
     * Returns the primary fix, or null.
     */
    public LocationFix getPrimary()
    {
        return primary;
    }

    /**
     * Returns the secondary fix, or null.
     */
    public LocationFix getSecondary()
    {
        return secondary;
    }

    @Override
    public int compareTo(final Object that)
    {
        // Throws ClassCastException if the argument is not a LocationSnapshot.
        return this.compareWith((LocationSnapshot) that);
    }

    private final LocationSet set;
    private final List fixes;
    private final LocationFix primary;
    private final LocationFix secondary;

    private static final Comparator fixComparator = new FixComparator();
}
