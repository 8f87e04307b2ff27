/*
 * Scheduler task that carries the tiling manager's downloading-tiles collection and hands it to
 * the monitor after logging it.
 */
package com.dravizo.context;

import java.util.Collection;

class DownloadedTilesTask implements Runnable {
  final TileEventForwarder outer;
  final Collection collection;

  DownloadedTilesTask(TileEventForwarder outer, Collection collection) {
    this.outer = outer;
    this.collection = collection;
  }

  @Override
  public void run() {
    outer.monitor.logger.debug("onDownloadedTilesModified: " + collection);
    outer.monitor.onDownloadedTilesModified(collection);
  }
}
