/*
 * A TaskScheduler that forwards all work to the shared BackgroundHandler thread. The posted
 * Runnable itself is the cancellation token, the source and uri strings are ignored, and every
 * copy uses the same thread.
 */
package com.fenbetia.spi;

public class HandlerTaskScheduler extends TaskScheduler {

    public HandlerTaskScheduler() {
    }

    @Override
    public Object postDelayed(String source, Runnable runnable, long delay) {
        if (BackgroundHandler.postDelayed(runnable, delay)) {
            // A null return means the handler rejected the post, so there is nothing to cancel.
            return runnable;
        } else {
            return null;
        }
    }

    @Override
    public void cancel(Object key) {
        // The key must be the Runnable returned by postDelayed; any other type fails the cast, and
        // every pending post of that runnable is removed.
        BackgroundHandler.removeCallbacks(((Runnable) key));
    }

    @Override
    public boolean post(String uri, Runnable runnable) {
        return BackgroundHandler.post(runnable);
    }

    @Override
    public void drain() {
        // no-op
    }

    @Override
    public TaskScheduler copy() {
        return new HandlerTaskScheduler();
    }

    @Override
    public Object clone() {
        return copy();
    }
}
