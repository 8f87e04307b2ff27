/*
 * Marks a failed write to a tile file so callers can tell it apart from read errors, keeping only
 * the cause's message.
 */
package com.fenbetia.wps.tiling;

import java.io.IOException;

class SaveException extends IOException {
  SaveException(IOException cause) {
    super(cause.getMessage());
  }
}
