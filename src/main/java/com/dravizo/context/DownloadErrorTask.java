/*
 * Scheduler task that logs the event and then tells the monitor tile downloads failed, switching
 * to fences-only mode.
 */
package com.dravizo.context;

class DownloadErrorTask implements Runnable {
  final TileEventForwarder outer;

  DownloadErrorTask(TileEventForwarder outer) {
    this.outer = outer;
  }

  @Override
  public void run() {
    outer.monitor.logger.debug("onDownloadError");
    outer.monitor.onDownloadError();
  }
}
