package com.fenbetia.wps;

/**
 * Source of a fix.
 */
enum FixSource {
    /** Use raw GPS */
    USE_GPS_RAW,

    /** Use smoothed GPS */
    USE_GPS_SMOOTHED,

    /** Use WPS */
    USE_WPS,

    /** Use XPS */
    USE_XPS,

    /** Use none */
    USE_NONE
}
