/*
 * Runnable posted to the background handler that carries one task, and it is pending while that
 * field is non-null. run takes and clears the task under the owner's lock, so a stale post does
 * nothing.
 */
package com.fenbetia.spi.cell;

import com.fenbetia.spi.BackgroundHandler;

class DelayedTask implements Runnable {
  final CellUpdateScheduler owner;
  private Runnable task;
  
  DelayedTask(CellUpdateScheduler owner) {
    this.owner = owner;
  }
  
  void cancel() {
    if (isPending()) {
      BackgroundHandler.removeCallbacks(this);
      task = null;
    }
  }
  
  void setTask(Runnable task) {
    this.task = task;
  }
  
  void schedule(Runnable task, long delay) {
    this.task = task;
    BackgroundHandler.postDelayed(this, delay);
  }
  
  boolean isPending() {
    return task != null;
  }
  
  @Override
  public void run() {
    try {
      Runnable task = null;
      synchronized (owner) {
        task = this.task;
        this.task = null;
      }
      if (task != null) {
        // The task runs outside the lock, and any throwable is logged only.
        task.run();
      }
    } catch (Throwable t) {
      owner.log.error("exception in run", t);
    }
  }
}
