package com.dravizo.context;

import java.util.List;
import java.util.Set;

/**
 * A parsed campaign response: the campaigns with their events, the tiles they name and the
 * optional config string.
 */
class CampaignResponse {
  final List<NamedGroup> campaigns;
  final Set<TileInfo> tiles;
  final String config;

  CampaignResponse(List<NamedGroup> campaigns, Set<TileInfo> tiles, String config) {
    this.campaigns = campaigns;
    this.tiles = tiles;
    this.config = config;
  }
}
