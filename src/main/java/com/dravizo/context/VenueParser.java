package com.dravizo.context;

import java.util.List;

/**
 * Null from parseVenues makes the manager report status 1001.
 */
interface VenueParser {
  List parseVenues(byte[] paramArrayOfbyte);
}
