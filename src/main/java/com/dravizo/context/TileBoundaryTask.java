/*
 * Scheduler task that carries the new tiling search area and passes it to the monitor, so it
 * becomes the fence manager's tile fence.
 */
package com.dravizo.context;

import com.google.common.geometry.S2LatLngRect;

class TileBoundaryTask implements Runnable {
  final TileEventForwarder outer;
  final S2LatLngRect rect;

  TileBoundaryTask(TileEventForwarder outer, S2LatLngRect rect) {
    this.outer = outer;
    this.rect = rect;
  }

  @Override
  public void run() {
    // The check skips building the rectangle's string when debug logging is off.
    if (outer.monitor.logger.isDebugEnabled()) {
      outer.monitor.logger.debug("onTileBoundaryChanged: " + rect);
    }
    outer.monitor.updateTileBoundary(rect);
  }
}
