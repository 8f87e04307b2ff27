/*
 * Hands out a new FingerprintComparator on each call.
 */
package com.fenbetia.wps.fixes;

import java.util.Comparator;

class ComparatorFactory
{
    static Comparator comparator()
    {
        return new FingerprintComparator();
    }
}
