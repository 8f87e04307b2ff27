package com.fenbetia.wps.cache;

import java.io.IOException;

/**
 * Thrown when searching the database fails.
 */
public final class LookupException extends IOException {
  /**
   * Package-private, so only this package creates it. Handlers for IOException also catch it.
   */
  LookupException(String message) {
    super(message);
  }
}
