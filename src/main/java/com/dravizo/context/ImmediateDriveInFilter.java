package com.dravizo.context;

import com.fenbetia.spi.Timestamp;

import org.jetbrains.annotations.NotNull;

/**
 * A drive-in filter that passes immediately.
 */
class ImmediateDriveInFilter implements ContextRequest {
  @Override
  public void cancel() {
    // nothing to do as there would be no background work
  }

  /**
   * The listener runs synchronously, before start returns, with the given timestamp.
   */
  @Override
  public void start(@NotNull final RequestCallback listener, final Timestamp timestamp) {
    listener.onResult(timestamp);
  }
}
