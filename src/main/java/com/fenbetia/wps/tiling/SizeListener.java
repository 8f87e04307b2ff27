package com.fenbetia.wps.tiling;

/**
 * Interface for a callback to notify when a scan set has been resized.
 */
public interface SizeListener
{
    /**
     * Signals that the total size of the scan list has changed.
     *
     * @param newSize the new total size of the scan list.
     */
    void sizeChanged(int newSize);
}
