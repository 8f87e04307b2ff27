package com.dravizo.context;

import java.util.LinkedList;

class GeofenceResponseHandler implements ResponseCallback {
    final TilingManager owner;

    GeofenceResponseHandler(TilingManager owner) {
      this.owner = owner;
    }

    /**
     * Clears the listener's downloading set first, since this response ends that group.
     */
    @Override
    public void onResult(byte[] body, int result) {
      this.owner.listener.onTilesDownloading(new LinkedList());
      this.owner.handleGeofenceResponse(body, result);
      this.owner.stopNetworkIfIdle();
    }
  }
