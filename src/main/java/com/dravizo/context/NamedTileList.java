/*
 * Pairs a name with a list of tiles, and shows both in its string form for logging.
 */
package com.dravizo.context;

import java.util.List;

// A named list of tiles.
class NamedTileList {
  final String name;
  final List tiles;

  NamedTileList(String name, List tiles) {
    this.name = name;
    this.tiles = tiles;
  }

  @Override
  public String toString() {
    return "name:" + name + " tiles:" + tiles;
  }
}
