/*
 * Turns each tiling callback into a named task posted to the scheduler, so the monitor's handlers
 * run from the scheduler instead of inside the tiling manager's call. Each task holds this
 * forwarder and reaches the monitor through its monitor field. The names match the monitor's
 * handlers rather than the callbacks: suspended becomes a download error, resumed becomes its
 * resolution, idle becomes a tile change, and a changed search area becomes a new tile boundary.
 */
package com.dravizo.context;

import com.google.common.geometry.S2LatLngRect;

import java.util.Collection;

class TileEventForwarder implements TilingListener2 {
  final CampaignMonitor monitor;

  TileEventForwarder(CampaignMonitor monitor) {
    this.monitor = monitor;
  }

  @Override
  public void onIdle() {
    monitor.context.scheduler.postNamed("onTileModified", new TileModifiedTask(this));
  }

  @Override
  public void onTileListUpdated(Collection collection) {
    monitor.context.scheduler.postNamed("onPendingTilesModified", new PendingTilesTask(this, collection));
  }

  @Override
  public void onTilesDownloading(Collection collection) {
    monitor.context.scheduler.postNamed("onDownloadedTilesModified", new DownloadedTilesTask(this, collection));
  }

  @Override
  public void onSearchAreaChanged(S2LatLngRect rect) { 
    monitor.context.scheduler.postNamed("onTileBoundaryChanged", new TileBoundaryTask(this, rect));
  }

  @Override
  public void onSuspended() {
    monitor.context.scheduler.postNamed("onDownloadError", new DownloadErrorTask(this));
  }

  @Override
  public void onResumed() {
    monitor.context.scheduler.postNamed("onDownloadErrorResolved", new DownloadErrorResolvedTask(this));
  }

  @Override
  public void onFailure(int code) {
    // A failure code from tiling is treated as permanent: the task reports it and stops all
    // campaigns.
    monitor.context.scheduler.postNamed("onPermanentError", new PermanentErrorTask(this, code));
  }

  @Override
  public void onConfigUpdated() {
    monitor.context.scheduler.postNamed("onConfigFetched", new ConfigFetchedTask(this));
  }

  @Override
  public void onHistoryUpdated() {
    monitor.context.scheduler.postNamed("onHistoryUploaded", new HistoryUploadedTask(this));
  }
}
