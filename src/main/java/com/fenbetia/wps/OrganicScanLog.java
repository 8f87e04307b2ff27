/*
 * Empty, uninstantiable class whose literal names the logger for starting and finishing organic
 * Wi-Fi scans and samples.
 */
package com.fenbetia.wps;

final class OrganicScanLog {
    private OrganicScanLog() {}
}
