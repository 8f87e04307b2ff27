package com.dravizo.context;

import com.google.common.geometry.S2LatLngRect;

import java.util.Collection;

/**
 * Several callbacks run while the manager's lock is held.
 */
interface TilingListener2 {
  /**
   * Receives 1000 when the key is unauthorized.
   */
  void onFailure(int paramInt);

  void onIdle();

  void onTilesDownloading(Collection paramCollection);

  void onTileListUpdated(Collection paramCollection);

  void onConfigUpdated();

  void onHistoryUpdated();
  
  void onSuspended();

  void onResumed();

  void onSearchAreaChanged(S2LatLngRect paramS2LatLngRect);
}
