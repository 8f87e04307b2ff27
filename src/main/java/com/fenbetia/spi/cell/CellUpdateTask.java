/*
 * Carries a cell set and its significant-change flag to the adapter's processCells when the
 * scheduler runs the task.
 */
package com.fenbetia.spi.cell;

import java.util.Set;

class CellUpdateTask implements Runnable {
    final Jbmr1CellAdapter owner;
    final Set cells;
    final boolean changed;

    CellUpdateTask(Jbmr1CellAdapter outer, Set theCells, boolean theChanged) {
        owner = outer;
        cells = theCells;
        changed = theChanged;
    }

    @Override
    public void run() {
        owner.processCells(cells, changed);
    }
}
