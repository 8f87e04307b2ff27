package com.dravizo.context;

import java.util.List;

/**
 * Carries the tiles and history counts sent with a campaign request.
 */
class CampaignResponseHandler implements ResponseCallback {
    final TilingManager              owner;
    final List                  tiles;
    final int                           startSize;
    final int                           endSize;

    CampaignResponseHandler(TilingManager owner, List tiles, int startSize, int endSize)
    {
      this.owner = owner;
      this.tiles = tiles;
      this.startSize = startSize;
      this.endSize = endSize;
    }

    /**
     * startSize is the history entry count and endSize the fence history count, cleared on
     * success.
     */
    @Override
    public void onResult(byte[] body, int result) {
      this.owner.onCampaignComplete(body, result, this.tiles, this.startSize, this.endSize);
      this.owner.stopNetworkIfIdle();
    }
  }
