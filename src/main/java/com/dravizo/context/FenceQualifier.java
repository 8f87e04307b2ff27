package com.dravizo.context;

class FenceQualifier {
    final FenceKey tile;
    final double lat;
    final double lon;
    final double accuracy;
    /**
     * The only mutable field. It starts null and must be set before TileLookupTask compares it.
     */
    Double score;

    FenceQualifier(FenceKey tile, double lat, double lon, double accuracy) {
      score = null;
      this.tile = tile;
      this.lat = lat;
      this.lon = lon;
      this.accuracy = accuracy;
    }
}
