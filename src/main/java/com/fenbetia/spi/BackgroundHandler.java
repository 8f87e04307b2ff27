/*
 * Starts one static HandlerThread at class load and sends every submitted Callable or Runnable to
 * its Handler, so all of this work runs one item at a time on that thread. submit wraps callables
 * in BackgroundFuture, which uses isHandlerThread to run pending work inline rather than block
 * that thread.
 */
package com.fenbetia.spi;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class BackgroundHandler {

    private static Handler handler;
    static {
        HandlerThread thread = new HandlerThread("dravizo_handler", -1);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static Looper getLooper() {
        return handler.getLooper();
    }

    public static Future submit(Callable callable) {
        BackgroundFuture future = new BackgroundFuture(callable);
        // Handler.post returns false when the looper is quitting; submit then returns null, so
        // callers must check before calling get.
        if (handler.post(future)) {
            return future;
        } else {
            return null;
        }
    }

    public static boolean post(Runnable r) {
        return handler.post(r);
    }

    public static boolean postDelayed(Runnable r, long delayMillis) {
        return handler.postDelayed(r, delayMillis);
    }

    public static void removeCallbacks(Runnable r) {
        handler.removeCallbacks(r);
    }

    static boolean isHandlerThread() {
        // Compares thread ids of the caller and the looper's thread to tell whether code is
        // already running on the background thread.
        return Thread.currentThread().getId() == getLooper().getThread().getId();
    }


}
