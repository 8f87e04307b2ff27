/*
 * Abstract scheduler for immediate and delayed Runnables, using opaque tokens for cancellation.
 * obtain hands out a new HandlerTaskScheduler unless a current scheduler is set, in which case it
 * returns a copy of that scheduler.
 */
package com.fenbetia.spi;

public abstract class TaskScheduler {

    private static TaskScheduler current;

    public static TaskScheduler obtain() {
        // The field is read once into a local, so the null check and the copy act on the same
        // value.
        TaskScheduler currentTs = current;
        if (currentTs == null) {
            return new HandlerTaskScheduler();
        } else {
            return currentTs.copy();
        }
    }

    public abstract Object postDelayed(String source, Runnable runnable, long delay);

    public abstract void cancel(Object token);

    public abstract boolean post(String source, Runnable runnable);

    public abstract void drain();

    public abstract TaskScheduler copy();

    /**
     * Cloning goes through copy, so subclasses define duplication in one place.
     */
    @Override
    public Object clone() {
        return copy();
    }

}
