package com.fenbetia.spi.accelerometer;

import com.fenbetia.spi.ContextSource;
import com.fenbetia.util.Notifier;

import java.util.List;

/**
 * Provides access to the device's accelerometer
 */
public abstract class AccelerometerAdapter extends Notifier {


  /**
   * Shared stateless instance; open always throws and forContext returns it unchanged.
   */
  public static final AccelerometerAdapter NULL_ADAPTER =
      new NullAccelerometerAdapter();

  /**
   * When null, create builds the Android sensor-backed adapter; otherwise this instance acts as a
   * prototype through forContext.
   */
  private static AccelerometerAdapter defaultAdapter;

  /**
   * Create an accelerometer adapter
   *
   * @param context a ContextSource
   *
   * @return the adapter
   */
  public static AccelerometerAdapter create(ContextSource context) {
    // Read once so the default cannot change between the null check and the forContext call.
    AccelerometerAdapter defaultAdapterCopy = defaultAdapter;

    if (defaultAdapterCopy == null) {
      return new SensorAccelerometerAdapter(context);
    } else {
      return defaultAdapterCopy.forContext(context);
    }
  }

  /**
   * Create an instance for a specific context
   *
   * @param context a ContextSource
   *
   * @return the adapter
   */
  protected abstract AccelerometerAdapter forContext(ContextSource context);

  /**
   * Open the adapter, which also forces data collection.
   *
   * @throws AccelerometerException if the adapter cannot be opened
   */
  public abstract void open() throws AccelerometerException;

  /**
   * Close the adapter.  This will also disable data collection and clear any
   * collected data.
   */
  public abstract void close();

  /**
   * Drain all samples collected since the last drain.
   *
   * @return a list of samples, in order This will not be null. If no samples
   *         were collected, the list will be empty.
   */
  public abstract List drain();
}
