/*
 * start launches both wrapped requests with inner callbacks that each set one flag and then check
 * readiness; cancel stops both and blocks further reports.
 */
package com.dravizo.context;

import com.fenbetia.spi.Timestamp;

import org.jetbrains.annotations.NotNull;

/*
 * Reports to the callback once both wrapped requests have reported a result, unless cancelled.
 */
class DualConditionMonitor implements ContextRequest {
  private final ContextRequest enterRequest;
  private final ContextRequest exitRequest;
  boolean enterSeen;
  boolean exitSeen;
  private boolean closed;

  DualConditionMonitor(ContextRequest enterRequest, ContextRequest exitRequest) {
    this.enterRequest = enterRequest;
    this.exitRequest = exitRequest;

    enterSeen = false;
    exitSeen = false;
    closed = false;
  }

  /**
   * The callback gets the timestamp of whichever report completed the pair. Flags are never
   * cleared, so once both are set any further report from either request fires the callback again,
   * until cancel sets closed.
   */
  final void notifyIfReady(RequestCallback callback, Timestamp requestTimestamp) {
    if (closed) {
      return;
    }
    if (enterSeen && exitSeen) {
      callback.onResult(requestTimestamp);
    }
  }

  @Override
  public void cancel() {
    // Set before the wrapped requests are cancelled, so any report arriving from then on is
    // dropped.
    closed = true;
    enterRequest.cancel();
    exitRequest.cancel();
  }

  @Override
  public void start(@NotNull final RequestCallback callback, Timestamp requestTimestamp) {
    enterRequest.start(
        new RequestCallback() {
          @Override
          public void onResult(Timestamp timestamp) {
            DualConditionMonitor.this.enterSeen = true;
            notifyIfReady(callback, timestamp);
          }
        },
        requestTimestamp);
    exitRequest.start(
        new RequestCallback() {
          @Override
          public void onResult(Timestamp timestamp) {
            DualConditionMonitor.this.exitSeen = true;
            notifyIfReady(callback, timestamp);
          }
        },
        requestTimestamp);
  }
}
