/*
 * Results of the WKT reader's bracket, comma and EMPTY checks.
 */
package com.fenbetia.wps.geofence;

enum Token {
  EMPTY,
  OPENER,
  CLOSER,
  COMMA,
}
