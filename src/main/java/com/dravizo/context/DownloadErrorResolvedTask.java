/*
 * Scheduler task that logs the event and then tells the monitor that tile downloads work again,
 * ending fences-only mode.
 */
package com.dravizo.context;

class DownloadErrorResolvedTask implements Runnable {
  final TileEventForwarder outer;

  DownloadErrorResolvedTask(TileEventForwarder outer) {
    this.outer = outer;
  }

  @Override
  public void run() {
    outer.monitor.logger.debug("onDownloadErrorResolved");
    outer.monitor.onDownloadErrorResolved();
  }
}
