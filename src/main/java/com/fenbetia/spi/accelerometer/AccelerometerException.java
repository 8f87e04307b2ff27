package com.fenbetia.spi.accelerometer;

/**
 * Thrown when errors occur turning collection of accelerometer data on or off
 */
public class AccelerometerException extends Exception {

  /**
   * Constructor
   *
   * @param msg an exception message
   */
  public AccelerometerException(String msg) {
    super(msg);
  }

  /**
   * Constructor
   *
   * @param msg an exception message
   * @param cause the original exception
   */
  public AccelerometerException(String msg, Throwable cause) {
    // Keeps the cause so the failing lookup shows in the stack trace.
    super(msg, cause);
  }
}
