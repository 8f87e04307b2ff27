/*
 * Mutable counter kept as a map value, so counts change without re-inserting.
 */
package com.fenbetia.wps.tiling;

final class RefCount
{
    int count;

    RefCount(final int count)
    {
        this.count = count;
    }
}
