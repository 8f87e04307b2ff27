/*
 * Empty, uninstantiable class whose literal names the logger for user-period changes and internal
 * time to next change.
 */
package com.fenbetia.wps;

final class UserPeriodLog {
    private UserPeriodLog() {}
}
