package com.dravizo.context;

/**
 * Runs a task immediately, under a label, or after a delay given in milliseconds.
 */
public interface TaskScheduler {
   void post(Runnable task);

   void postNamed(String label, Runnable task);

   void postDelayed(String label, Runnable task, long delayMs);
}
