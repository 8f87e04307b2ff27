/*
 * Pairs a cell reading, as first, with the stored observation of the same cell, as second.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.cell.CellReading;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.cache.Observation;

@SuppressWarnings("rawtypes")
class ScannedCell extends Pair { // simple pair of CellReading, Observation
  
  ScannedCell(CellClusterLocator owner, CellReading reading,
                                        Observation observation) {
    super(reading, observation);
  }
}
