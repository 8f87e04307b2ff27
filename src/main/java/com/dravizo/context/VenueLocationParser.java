package com.dravizo.context;

import java.util.List;

/**
 * Parses a venue-by-location response through the owner's codec.
 */
class VenueLocationParser implements VenueParser {
  final TilingManager owner;

  VenueLocationParser(TilingManager owner) {
    this.owner = owner;
  }

  @Override
  public List parseVenues(byte[] responseBody) {
    return this.owner.context.codec.parseCellTowers(responseBody);
  }
}
