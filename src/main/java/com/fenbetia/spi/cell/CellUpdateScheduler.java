/*
 * Throttles cell and signal-strength callbacks onto the background handler through two
 * DelayedTasks, guarded by this object's lock. A cell update cancels any pending signal update and
 * is delayed, but a second cell update that arrives while one is waiting runs at once instead. A
 * signal update runs immediately unless no event came within the configured quiet time, in which
 * case it is delayed. Each event resets the shared timestamp.
 */
package com.fenbetia.spi.cell;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.wps.WpsConfig;

/**
 * Schedules delayed cell location and signal strength updates.
 * 
 */
class CellUpdateScheduler {
  private Timestamp signalStrength = Timestamp.obtain();
  
  private final DelayedTask signalTask = new DelayedTask(this);
  private final DelayedTask cellTask = new DelayedTask(this);
  
  final Logger log = Logger.getLogger(CellUpdateScheduler.class);
  
  synchronized void cancelAll() {
    signalTask.cancel();
    cellTask.cancel();
  }
  
  synchronized void scheduleCellUpdate(Runnable updateCell) {
    if (signalTask.isPending()) {
      log.debug("cancelling a delayed pending signal strength update");
      signalTask.cancel();
    }
    if (cellTask.isPending()) {
      log.debug("a delayed cell update is already scheduled, cancelling");
      cellTask.cancel();
      // The queued runnable is dropped, and the new updateCell runs now on the caller's thread.
      updateCell.run();
    } else {
      long delay = WpsConfig.getCellNetworkTypeUpdateLatency();
      log.debug("scheduling a delayed cell location update in " + delay + "ms");
      cellTask.schedule(updateCell, delay);
    }
    signalStrength = Timestamp.obtain();
  }
  
  synchronized void scheduleSignalUpdate(Runnable updateCell) {
    if (signalTask.isPending()) {
      log.debug("changing delayed signal strength update");
      // Only the runnable is swapped, so the original delay still applies.
      signalTask.setTask(updateCell);
    } else {
      SignalQuality signalQuality = signalStrength.elapsed() > WpsConfig
        .getCellApiQuietTimeToRequireCellUpdate() ? SignalQuality.UNKNOWN : SignalQuality.GOOD;
      switch (signalQuality) {
        case GOOD:
          updateCell.run();
          break;
        case UNKNOWN: {
          // after a quiet period, run the update with a delay
          long signalUpdateTimeout = WpsConfig.getCellUpdateTimeout();
          if(log.isDebugEnabled()) log.debug("scheduling a delayed signal strength update in " + signalUpdateTimeout + "ms");
          signalTask.schedule(updateCell, signalUpdateTimeout);
          break;
        }
        default:
          break;
      }
    }
    signalStrength = Timestamp.obtain();
  }
}
