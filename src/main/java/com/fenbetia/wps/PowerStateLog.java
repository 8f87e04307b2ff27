/*
 * Empty, uninstantiable class whose literal names the logger for power-manager resets,
 * realignment, and power-source or Wi-Fi connection changes.
 */
package com.fenbetia.wps;

final class PowerStateLog {
    private PowerStateLog() {}
}
