/*
 * Scheduler task that carries a tiling failure code and, after logging an error, has the monitor
 * report it and stop all campaigns.
 */
package com.dravizo.context;

class PermanentErrorTask implements Runnable {
  final TileEventForwarder outer;
  final int errorCode;

  PermanentErrorTask(TileEventForwarder outer, int errorCode) {
    this.outer = outer;
    this.errorCode = errorCode;
  }

  @Override
  public void run() {
    outer.monitor.logger.error("onPermanentError");
    outer.monitor.onPermanentError(errorCode);
  }
}
