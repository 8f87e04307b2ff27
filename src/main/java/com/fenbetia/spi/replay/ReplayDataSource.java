/*
 * Holds the replay adapters for Wi-Fi, cell and GPS data, together with a reader of captured data
 * and a scheduled task. start posts the first-line reading task to the scheduler, stop cancels it,
 * and shutdown cancels it before closing the reader.
 */
package com.fenbetia.spi.replay;

import com.fenbetia.spi.cell.CellAdapter;
import com.fenbetia.spi.TaskScheduler;
import com.fenbetia.spi.provider.LocationProvider;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.wifi.WifiAdapter;
import com.fenbetia.util.Notifier;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Replays previously captured data through replay adapters
 */
public class ReplayDataSource extends Notifier {

  private Runnable readFirstLineTask;
  private BufferedReader reader;
  private ReplayWifiAdapter wifiAdapter;
  private ReplayCellAdapter cellAdapter;
  private ReplayGpsAdapter gpsAdapter;
  private TaskScheduler scheduler;
  private Logger log;

  private void closeReader() {
    // A null reader is skipped, and close errors are logged instead of thrown, so shutdown does
    // not propagate them.
    BufferedReader r = reader;
    if (r != null) {
      try {
        r.close();
      } catch (IOException e) {
        log.error("error closing the reader", e);
      }
    }
  }

  public void start() {
    scheduler.post("replay.readFirstLine", readFirstLineTask);
  }

  public void stop() {
    scheduler.cancel(readFirstLineTask);
  }

  public void shutdown() {
    stop();
    closeReader();
  }

  public WifiAdapter getWifiAdapter() {
    return wifiAdapter;
  }

  public CellAdapter getCellAdapter() {
    return cellAdapter;
  }

  public LocationProvider getGpsAdapter() {
    return gpsAdapter;
  }
}
