/*
 * Tells the scheduler whether to run a signal update now or delay it.
 */
package com.fenbetia.spi.cell;

enum SignalQuality {
  UNKNOWN,
  GOOD
}
