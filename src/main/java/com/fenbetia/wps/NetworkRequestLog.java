/*
 * Empty, uninstantiable class whose literal names the logger for allowing or disallowing network
 * requests.
 */
package com.fenbetia.wps;

final class NetworkRequestLog {
    private NetworkRequestLog() {}
}
