/*
 * A one-shot result holder. finish records a status code and an optional result exactly once, and
 * each of the complete, success and failure listeners can be attached once, before or after that.
 * Each listener is wrapped in a CallbackDispatcher bound to a looper. The matching notifier
 * runnable is posted through it, either when finish runs or at once when the listener is attached
 * to a task that is already finished. Status 0 counts as success and any other code as failure.
 */
package com.dravizo.context;

import android.os.Looper;

import com.dravizo.task.ITask;
import com.dravizo.task.OnCompleteListener;
import com.dravizo.task.OnFailureListener;
import com.dravizo.task.OnSuccessListener;

class CompletableTask implements ITask {

  /**
   * Starts at 1, so the task never reads as successful before finish runs.
   */
  int statusCode = 1;
  Object result = null;
  CallbackDispatcher completeHandler;
  CallbackDispatcher successHandler;
  CallbackDispatcher failureHandler;
  private boolean complete = false;

  /**
   * Uses the given looper, otherwise the calling thread's looper; a thread with neither gets
   * IllegalStateException, so listeners must be attached from a looper thread or be given an
   * explicit looper.
   */
  private static Looper resolveLooper(Looper looper) {
    if (looper != null)
      return looper;

    Looper myLooper = Looper.myLooper();
    if (myLooper != null)
      return myLooper;

    throw new IllegalStateException("The calling thread must be associated with a looper");
  }

  /**
   * Each notify method is called both from finish and from the matching setter, and posts only
   * when the task is complete and that handler exists; since both calls are synchronized and each
   * can happen only once, whichever comes second delivers exactly once.
   */
  private void notifyComplete() {
    if (isComplete() && completeHandler != null) {
      completeHandler.post(new CompleteNotifier(this));
    }
  }

  private void notifySuccess() {
    if (isComplete() && isSuccessful() && successHandler != null) {
      successHandler.post(new SuccessNotifier(this));
    }
  }

  private void notifyFailure() {
    if (isComplete() && !isSuccessful() && failureHandler != null) {
      failureHandler.post(new FailureNotifier(this));
    }
  }

  // status code 0 means success
  private boolean isSuccessful() {
    return statusCode == 0;
  }

  /**
   * Completes with a null result, so setStatus(0) counts as a success whose result is null.
   */
  void setStatus(int statusCode) {
    finish(statusCode, null);
  }

  /**
   * A second call throws, so status and result are written once; for example, finish(3, x) posts
   * the complete and failure notifiers but not the success one.
   */
  synchronized void finish(int statusCode, Object object) {
    if (complete)
      throw new IllegalStateException("Task is already complete");

    complete = true;
    this.statusCode = statusCode;
    this.result = object;

    notifyComplete();
    notifySuccess();
    notifyFailure();
  }

  void setResult(Object result) {
    finish(0, result);
  }

  @Override
  public synchronized Object getResult() {
    return result;
  }

  @Override
  public synchronized int getStatusCode() {
    return statusCode;
  }

  @Override
  public synchronized boolean isComplete() {
    return complete;
  }

  @Override
  public synchronized ITask setOnCompleteListener(OnCompleteListener onCompleteListener) {
    return setOnCompleteListener(onCompleteListener, null);
  }

  @Override
  public synchronized ITask setOnCompleteListener(OnCompleteListener onCompleteListener,
                                                 Looper looper) {
    if (completeHandler != null)
      throw new IllegalStateException("OnCompleteListener is already set");

    completeHandler = CallbackDispatcher.create(onCompleteListener, resolveLooper(looper));
    notifyComplete();
    return this;
  }

  @Override
  public synchronized ITask setOnFailureListener(OnFailureListener onFailureListener) {
    return setOnFailureListener(onFailureListener, null);
  }

  @Override
  public synchronized ITask setOnFailureListener(OnFailureListener onFailureListener,
                                                 Looper looper) {
    if (failureHandler != null)
      throw new IllegalStateException("OnFailureListener is already set");

    failureHandler = CallbackDispatcher.create(onFailureListener, resolveLooper(looper));
    notifyFailure();
    return this;
  }

  @Override
  public synchronized ITask setOnSuccessListener(OnSuccessListener onSuccessListener) {
    return setOnSuccessListener(onSuccessListener, null);
  }

  @Override
  public synchronized ITask setOnSuccessListener(OnSuccessListener onSuccessListener,
                                                 Looper looper) {
    if (successHandler != null)
      throw new IllegalStateException("OnSuccessListener is already set");

    successHandler = CallbackDispatcher.create(onSuccessListener, resolveLooper(looper));
    notifySuccess();
    return this;
  }

}
