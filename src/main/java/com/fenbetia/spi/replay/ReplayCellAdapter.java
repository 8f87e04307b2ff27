/*
 * Cell adapter that supplies stored cell records instead of live radio data: start, stop and
 * requestUpdate do nothing, and updateNeighbors appends the held cells list.
 */
package com.fenbetia.spi.replay;

import com.fenbetia.spi.cell.CellAdapter;
import com.fenbetia.spi.ContextSource;

import java.util.List;

/**
 * Replay implementation of cell adapter interface
 */
class ReplayCellAdapter extends CellAdapter {
  private List cells;

  @Override
  protected CellAdapter createInstance(ContextSource context) {
    throw new UnsupportedOperationException("clone not supported");
  }

  @Override
  public void start() {
    /* No-op */
  }

  @Override
  public void stop() {
    /* No-op */
  }

  @Override
  public void updateNeighbors(List results) {
    // Read once into a local so the null check and addAll see the same list; the list is never
    // cleared, so each call appends the same cells again.
    List cellsCopy = this.cells;

    if (cellsCopy != null) {
      results.addAll(cellsCopy);
    }
  }

  @Override
  public String getName() {
    return "ReplayCellAdapter";
  }

  @Override
  public boolean requestUpdate(boolean block) {
    return false;
  }
}
