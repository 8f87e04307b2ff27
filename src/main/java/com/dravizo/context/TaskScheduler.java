package com.dravizo.context;

/**
 * Runs a task under a label or after a delay given in milliseconds, and cancels a pending one.
 */
public interface TaskScheduler {
   void cancel(Runnable task);

   void postNamed(String label, Runnable task);

   void postDelayed(String label, Runnable task, long delayMs);
}
