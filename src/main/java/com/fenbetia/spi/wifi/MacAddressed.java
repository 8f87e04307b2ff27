/*
 * Exposes an object's MacAddress; BY_MAC orders such objects by it.
 */
package com.fenbetia.spi.wifi;

import java.util.Comparator;

public interface MacAddressed {

    public static final Comparator BY_MAC = new MacAddressedComparator();

    public MacAddress getCell();

}
