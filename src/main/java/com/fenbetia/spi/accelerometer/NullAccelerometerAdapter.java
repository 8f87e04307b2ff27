/*
 * Fallback accelerometer adapter that never collects data: opening always fails with an
 * AccelerometerException, closing does nothing, and draining always yields an empty list, so
 * callers that go on after a failed open still see no samples.
 */
package com.fenbetia.spi.accelerometer;

import com.fenbetia.spi.ContextSource;

import java.util.Collections;
import java.util.List;

final class NullAccelerometerAdapter extends AccelerometerAdapter {
    @Override
    protected AccelerometerAdapter forContext(ContextSource context) {
      return this; // null implementation doesn't need context
    }

    @Override
    public void open() throws AccelerometerException {
      throw new AccelerometerException(
          "can't open NULL_ACCELEROMETER_ADAPTER");
    }

    @Override
    public void close() {
      /* No-op*/
    }

    @Override
    public List drain() {
      return Collections.emptyList();
    }
  }
