/*
 * Scheduler task that logs the event and then lets the monitor handle a tile change, which queues
 * a fence refresh.
 */
package com.dravizo.context;

class TileModifiedTask implements Runnable {
  final TileEventForwarder outer;

  TileModifiedTask(TileEventForwarder outer) {
    this.outer = outer;
  }

  @Override
  public void run() {
    outer.monitor.logger.debug("onTileModified");
    outer.monitor.onTileModified();
  }
}
