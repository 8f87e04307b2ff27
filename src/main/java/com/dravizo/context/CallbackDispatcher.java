/*
 * Pairs a listener object with a TaskScheduler backed by an Android Handler on a given Looper, so
 * that Runnables posted through the dispatcher run on that looper's thread. create is the only way
 * to build one.
 */
package com.dravizo.context;

import android.os.Handler;
import android.os.Looper;

public class CallbackDispatcher {
    private final Object listener;
    private final TaskScheduler handler;

    /**
     * Both arguments are required; the fields are final, so they are fixed for the dispatcher's
     * lifetime.
     */
    private CallbackDispatcher(Object listener, TaskScheduler handler) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        } else if (handler == null) {
            throw new IllegalArgumentException("handler must not be null");
        } else {
            this.listener = listener;
            this.handler = handler;
        }
    }

    private static TaskScheduler wrapHandler(final Handler handler) {
        return new TaskScheduler() {
            @Override
            public void cancel(Runnable task) {
                handler.removeCallbacks(task);
            }

            @Override
            public void postNamed(String namespace, Runnable task) {
                // The namespace is ignored here and in postDelayed; tasks go straight to the
                // Handler.
                handler.post(task);
            }

            @Override
            public void postDelayed(String namespace, Runnable task, long delayMills) {
                handler.postDelayed(task, delayMills);
            }
        };
    }

    private static TaskScheduler wrapLooper(Looper looper) {
        return wrapHandler(new Handler(looper));
    }

    public static CallbackDispatcher create(Object listener, Looper looper) {
        return new CallbackDispatcher(listener, wrapLooper(looper));
    }

    public Object getListener() {
        return listener;
    }

    public void post(Runnable runnable) {
        // The wrapped scheduler ignores the namespace, so passing null is harmless.
        handler.postNamed((String)null, runnable);
    }
}
