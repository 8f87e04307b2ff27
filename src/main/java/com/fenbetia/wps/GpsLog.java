/*
 * Empty, uninstantiable class whose literal names the logger for GPS enable and disable decisions.
 */
package com.fenbetia.wps;

final class GpsLog {
    private GpsLog() {}
}
