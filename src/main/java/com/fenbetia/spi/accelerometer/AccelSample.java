package com.fenbetia.spi.accelerometer;

import com.fenbetia.spi.Timed;
import com.fenbetia.spi.Timestamp;

/**
 * A single reading from the accelerometer
 */
public class AccelSample implements Timed {

  /** the adapter that collected this reading */
  final AccelerometerAdapter owner;

  /** the value of the x coordinate of the accelerometer */
  public final float x;

  /** the value of the y coordinate of the accelerometer */
  public final float y;

  /** the value of the z coordinate of the accelerometer */
  public final float z;

  /** the magnitude of the (x, y, z) vector */
  public final double magnitude;

  private final Timestamp timestamp;

  /**
   * Constructor
   *
   * @param x the x coordinate of the accelerometer
   * @param y the y coordinate of the accelerometer
   * @param z the z coordinate of the accelerometer
   * @param timestamp the time the reading was made
   */
  AccelSample(
      AccelerometerAdapter owner, float x, float y, float z,
      Timestamp timestamp) {
    this.owner = owner;
    this.timestamp = timestamp;

    this.x = x;
    this.y = y;
    this.z = z;
    // Euclidean length of the vector, computed once; e.g. (3, 4, 12) gives 13.0. The squares and
    // sum are float, widened to double only for sqrt.
    this.magnitude = Math.sqrt(x * x + y * y + z * z);
  }

  /** {@inheritDoc} */
  @Override
  public Timestamp getTimestamp() {
    return timestamp;
  }

  /**
   * Compute the magnitude of the (x, y, z) sample
   *
   * @return the magnitude
   */
  public double getMagnitude() {
    // Returns the value stored at construction; nothing is recomputed.
    return magnitude;
  }

  /**
   * Format the sample as a string
   *
   * @return the string
   */
  @Override
  public String toString() {
    // Age comes from timestamp.elapsed at call time, so the text differs between calls.
    return "("
        + x
        + ", "
        + y
        + ", "
        + z
        + ") magnitude="
        + magnitude
        + " age="
        + timestamp.elapsed()
        + "ms";
  }
}
