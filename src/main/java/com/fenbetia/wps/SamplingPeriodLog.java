/*
 * Empty, uninstantiable class whose literal names the logger for the sampling-period computation.
 */
package com.fenbetia.wps;

final class SamplingPeriodLog {
    private SamplingPeriodLog() {}
}
