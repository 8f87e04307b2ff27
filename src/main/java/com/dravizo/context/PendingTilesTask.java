/*
 * Scheduler task that carries the tiling manager's updated tile collection and hands it to the
 * monitor after logging it.
 */
package com.dravizo.context;

import java.util.Collection;

class PendingTilesTask implements Runnable {
  final TileEventForwarder outer;
  final Collection collection;

  PendingTilesTask(TileEventForwarder outer, Collection collection) {
    this.outer = outer;
    this.collection = collection;
  }

  @Override
  public void run() {
    outer.monitor.logger.debug("onPendingTilesModified: " + collection);
    outer.monitor.onPendingTilesModified(collection);
  }
}
