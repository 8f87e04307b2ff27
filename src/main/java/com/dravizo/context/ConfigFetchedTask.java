/*
 * Scheduler task that logs the event and then runs the monitor's config-fetched handling.
 */
package com.dravizo.context;

class ConfigFetchedTask implements Runnable {
  final TileEventForwarder outer;

  ConfigFetchedTask(TileEventForwarder outer) {
    this.outer = outer;
  }

  @Override
  public void run() {
    outer.monitor.logger.debug("onConfigFetched");
    outer.monitor.onConfigFetched();
  }
}
