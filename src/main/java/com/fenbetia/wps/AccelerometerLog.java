/*
 * Empty, uninstantiable class whose literal names the logger for accelerometer enable and disable
 * decisions.
 */
package com.fenbetia.wps;

final class AccelerometerLog {
    private AccelerometerLog() {}
}
