package com.fenbetia.spi.http;

import java.io.InterruptedIOException;

/**
 * Thrown when a request is aborted or the calling thread had a pending interrupt.
 */
public class AbortedException extends InterruptedIOException {
  /**
   * Constructs an AbortedException.
   *
   * @param message a String to show an error message.
   */
  public AbortedException(String message) {
    // Being an InterruptedIOException, any handler for IOException also catches it.
    super(message);
  }
}
