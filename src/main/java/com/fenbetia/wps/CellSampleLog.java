/*
 * Empty, uninstantiable class whose literal names the logger for cell-sample saving and
 * cell-window timing.
 */
package com.fenbetia.wps;

final class CellSampleLog {
    private CellSampleLog() {}
}
