/*
 * Holds an observation's position and its truncated distance from the strongest observation.
 */
package com.fenbetia.wps;

class ClusterCell {
  double          latitude;
  double          longitude;
  int             distance;
  
  ClusterCell(CellClusterLocator owner) { }
}
