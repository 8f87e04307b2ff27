/*
 * Lets a type expose its cell identity, and supplies a comparator that orders any two providers by
 * comparing their cells with compareWith.
 */
package com.fenbetia.spi.cell;

import java.util.Comparator;

/**
 * Provides a cell identity; COMPARATOR orders providers by their cells.
 *
 */
public interface CellProvider
{

    static final Comparator COMPARATOR = new Comparator() {
        public int compare(CellProvider l1, CellProvider l2)
        {
            return l1.getCell().compareWith(l2.getCell());
        }

        @Override
        public int compare(Object o1, Object o2)
        {
            // The raw overload casts both arguments, so passing anything but a CellProvider raises
            // ClassCastException.
            return compare((CellProvider) o1, (CellProvider) o2);
        }
    };

    public abstract CellIdentity getCell();
}
