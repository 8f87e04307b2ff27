/*
 * Orders MacAddressed objects by the numeric value of their MacAddress, and compare throws
 * ClassCastException for other objects.
 */
package com.fenbetia.spi.wifi;

import java.util.Comparator;

final class MacAddressedComparator implements Comparator {

    public int compareCells(MacAddressed c1, MacAddressed c2) {
        return c1.getCell().compareWith(c2.getCell());
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareCells((MacAddressed)o1, (MacAddressed)o2);
    }

}
