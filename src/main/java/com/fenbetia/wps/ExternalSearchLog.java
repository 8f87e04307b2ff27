/*
 * Empty, uninstantiable class whose literal names the logger for external deadline and
 * search-period updates.
 */
package com.fenbetia.wps;

final class ExternalSearchLog {
    private ExternalSearchLog() {}
}
