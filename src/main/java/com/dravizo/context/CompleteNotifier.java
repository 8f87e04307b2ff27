/*
 * Runnable posted by CompletableTask that passes the task's status code and result to the listener
 * held by its complete handler.
 */
package com.dravizo.context;

import com.dravizo.task.OnCompleteListener;

class CompleteNotifier implements Runnable {

  final CompletableTask task;

  CompleteNotifier(CompletableTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    OnCompleteListener listener = (OnCompleteListener) task.completeHandler.getListener();
    listener.onComplete(task.statusCode, task.result);
  }
}
