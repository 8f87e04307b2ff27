/*
 * Empty, uninstantiable class whose literal names the logger for judging incoming locations and
 * realigning on them.
 */
package com.fenbetia.wps;

final class LocationAdequacyLog {
    private LocationAdequacyLog() {}
}
