/*
 * Bounds each cell reading's dBm signal to the range given by WpsConfig's minimum and maximum RSSI
 * and returns the results in a new collection, in input order. Readings already in range are
 * passed through as the same objects. Out-of-range ones are rebuilt with the clamped value,
 * leaving the input collection unmodified.
 */
package com.fenbetia.util;

import com.fenbetia.spi.cell.CellReading;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.wps.WpsConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Ensures that cell signals are bounded.
 */
public class CellSignalClamper {
  private static final Logger log = Logger.getLogger(CellSignalClamper.class);

  private CellSignalClamper() {
  }

  public static Collection clamp(Collection reading) {
    // A null input yields an empty, immutable list instead of throwing.
    if (reading == null) {
      return Collections.emptyList();
    }

    // Read once per call, so the debug message strings are built only when debug logging is on.
    final boolean debugEnabled = log.isDebugEnabled();
    final Collection result = new ArrayList(reading.size());
    for (Iterator i = reading.iterator(); i.hasNext(); ) {
      CellReading cellReading = (CellReading) i.next();
      final int signal = cellReading.getSignalDbm();
      int newSignal = signal;
      // The bounds are fetched for each reading rather than once per call.
      final int min = WpsConfig.getMinCellRssi();
      final int max = WpsConfig.getMaxCellRssi();

      // For example, with min -120 and max -40, a signal of -130 becomes -120, -30 becomes -40,
      // and -80 is kept.
      if (signal < min) {
        if (debugEnabled) {
          log.debug("signal (" + signal + ") of cell (" + cellReading + ") is too weak, setting it to " + min);
        }
        newSignal = min;
      } else if (signal > max) {
        if (debugEnabled) {
          log.debug("signal (" + signal + ") of cell (" + cellReading + ") is too strong, setting it to " + max);
        }
        newSignal = max;
      }

      // A new reading is built only when the value changed; it copies the cell and keeps the
      // sub-index, time and attributes.
      if (newSignal != signal) {
        cellReading = new CellReading(cellReading.getCell().copy(), cellReading.getSubIndex(), newSignal, cellReading
            .getTimeMillis(), cellReading.getAttributes());
      }
      result.add(cellReading);
    }
    return result;
  }
}
