/*
 * Which crossing an armed spatial fence waits for: entering or leaving.
 */
package com.dravizo.context;

enum GeoFenceTransition {
  ENTER,
  EXIT
}
