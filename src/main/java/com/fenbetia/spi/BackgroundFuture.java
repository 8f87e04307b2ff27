/*
 * A FutureTask whose get overloads, when called on BackgroundHandler's own thread before the task
 * has finished, run the task inline. This avoids blocking that thread while it waits on work
 * queued behind itself.
 */
package com.fenbetia.spi;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class BackgroundFuture extends FutureTask {

    BackgroundFuture(Callable callable) {
        super(callable);
    }

    @Override
    public Object get() throws InterruptedException, ExecutionException {
        if (!isDone() && BackgroundHandler.isHandlerThread()) {
            // FutureTask.run does nothing once the task has completed, so when the handler later
            // dequeues this future the work is not repeated.
            run();
        }
        return super.get();
    }

    @Override
    public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
            TimeoutException {
        if (!isDone() && BackgroundHandler.isHandlerThread()) {
            run();
        }
        return super.get(timeout, unit);
    }

}
