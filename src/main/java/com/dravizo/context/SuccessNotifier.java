/*
 * Runnable posted by CompletableTask on status 0; it passes only the result to the listener in the
 * success handler.
 */
package com.dravizo.context;

import com.dravizo.task.OnSuccessListener;

class SuccessNotifier implements Runnable {

  final CompletableTask task;

  SuccessNotifier(CompletableTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    OnSuccessListener listener = (OnSuccessListener) task.successHandler.getListener();
    listener.onSuccess(task.result);
  }
}
