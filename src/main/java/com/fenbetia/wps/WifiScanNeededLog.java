/*
 * Empty, uninstantiable class whose literal names the logger for deciding whether a Wi-Fi scan
 * must start now.
 */
package com.fenbetia.wps;

final class WifiScanNeededLog {
    private WifiScanNeededLog() {}
}
