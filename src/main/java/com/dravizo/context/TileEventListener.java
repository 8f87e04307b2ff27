/*
 * Gets tile-fence callbacks from the fence manager; only errors lead to any action, sent as an
 * Intent through the monitor when debug notifications are enabled.
 */
package com.dravizo.context;

import android.content.Intent;

import com.fenbetia.wps.Location;

import java.util.Set;

class TileEventListener implements ContextCallback {
  final CampaignMonitor monitor;

  TileEventListener(CampaignMonitor monitor) {
    this.monitor = monitor;
  }

  @Override
  public void onUpdate(Set tileFences) {
    if (Config.enableDebugNotifications) {
    }
  }

  @Override
  public void onLocation(Location position, int hpeLimit) {
    if (Config.enableDebugNotifications) {
    }
  }

  @Override
  public void onError(String error) {
    // Like the monitor's other debug reports, errors are dropped when debug notifications are off.
    if (!Config.enableDebugNotifications) {
      return;
    }
    Intent intent = new Intent();
    intent.putExtra("com.dravizo.context.extra.TILE_FENCE", error);
    monitor.sendIntent(intent);
  }

}
