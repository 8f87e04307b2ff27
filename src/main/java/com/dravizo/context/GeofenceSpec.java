package com.dravizo.context;

import java.util.List;

/**
 * One tile of a campaign in a geofence response: the tile id, its version and the ids of the
 * geofences it holds.
 */
class GeofenceSpec {
  final String tileId;
  final int version;
  final List<Long> fenceIds;

  GeofenceSpec(String tileId, int version, List<Long> fenceIds) {
    this.tileId = tileId;
    this.version = version;
    this.fenceIds = fenceIds;
  }
}
