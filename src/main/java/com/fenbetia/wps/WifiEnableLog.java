/*
 * Empty, uninstantiable class whose literal names the logger for deciding whether Wi-Fi goes on,
 * goes off or stays the same.
 */
package com.fenbetia.wps;

final class WifiEnableLog {
    private WifiEnableLog() {}
}
