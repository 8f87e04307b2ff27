/*
 * Empty, uninstantiable class whose literal names the logger for handling Wi-Fi scans that failed.
 */
package com.fenbetia.wps;

final class FailedScanLog {
    private FailedScanLog() {}
}
