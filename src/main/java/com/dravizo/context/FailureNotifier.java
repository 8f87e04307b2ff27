/*
 * Runnable posted by CompletableTask on a nonzero status; it passes only the status code to the
 * listener in the failure handler.
 */
package com.dravizo.context;

import com.dravizo.task.OnFailureListener;

class FailureNotifier implements Runnable {

  final CompletableTask task;

  FailureNotifier(CompletableTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    OnFailureListener listener = (OnFailureListener) task.failureHandler.getListener();
    listener.onFailure(task.statusCode);
  }
}
