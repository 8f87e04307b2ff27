/*
 * Empty, uninstantiable class whose literal names the logger for successful Wi-Fi scan
 * completions.
 */
package com.fenbetia.wps;

final class ScanCompletedLog {
    private ScanCompletedLog() {}
}
