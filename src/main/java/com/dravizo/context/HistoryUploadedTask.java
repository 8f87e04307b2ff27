/*
 * Scheduler task that logs the event and then lets the monitor report the history upload as a
 * debug notification.
 */
package com.dravizo.context;

class HistoryUploadedTask implements Runnable {
  final TileEventForwarder outer;

  HistoryUploadedTask(TileEventForwarder outer) {
    this.outer = outer;
  }

  @Override
  public void run() {
    outer.monitor.logger.debug("onHistoryUploaded");
    outer.monitor.onHistoryUploaded();
  }
}
