package com.dravizo.context;

import java.util.List;

/**
 * Parses a venue-by-id response through the owner's codec.
 */
class VenueIdParser implements VenueParser {
  final TilingManager owner;

  VenueIdParser(TilingManager owner) {
    this.owner = owner;
  }

  @Override
  public List parseVenues(byte[] responseBody) {
    return this.owner.context.codec.parseAccessPoints(responseBody);
  }
}
