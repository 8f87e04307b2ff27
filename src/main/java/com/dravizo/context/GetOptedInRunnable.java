/*
 * Queued by getOptedIn; after the API-key gate it reads opt-in through serviceContext's
 * userIdManager rather than settings, and it boxes the answer as the Boolean result.
 */
package com.dravizo.context;

class GetOptedInRunnable implements Runnable {

  final AcceleratorManager owner;
  final CompletableTask task;

  GetOptedInRunnable(AcceleratorManager owner, CompletableTask task) {
    super();
    this.owner = owner;
    this.task = task;
  }

  @Override
  public void run() {
    if (!owner.requireApiKey(task)) {
      return;
    }

    owner.log.info("getOptedIn");
    boolean userExists = owner.serviceContext.userIdManager.isOptedIn();
    task.setResult(Boolean.valueOf(userExists));
  }
}
