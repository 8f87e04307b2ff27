package com.fenbetia.wps;

/**
 * A weighting function used for time-weighted smoothing.
 */
interface SmoothingFilter
{
    /**
     * Computes the weight of a sample.
     *
     * @param x the age of the sample in seconds
     * @param l the filter length in seconds
     *
     * @return the weight of the sample
     */
    public double apply(double x, double l);
}
