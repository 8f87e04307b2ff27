/*
 * Keeps a wake lock held while at least one network task is registered, tracking tasks in a map
 * keyed by an increasing id. scheduleJob adds a task, acquires the lock when the count goes from
 * zero to one, then starts the listener. terminateJob removes a task and releases the lock once
 * the map is empty. Both methods are synchronized on the one shared instance, so the count and the
 * acquire/release pairing stay consistent across threads.
 */
package com.fenbetia.spi.network;

import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.power.WakeAlarm;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.util.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A simple {@link NetworkJobScheduler} implementation that holds a wake lock while tasks are pending
 */
public class WakeLockTaskScheduler extends NetworkJobScheduler {
    private static NetworkJobScheduler sInstance;

    /**
     * Builds the shared instance lazily; every call after the first returns that instance and
     * ignores its own contextSource.
     */
    public static synchronized NetworkJobScheduler getInstance(ContextSource contextSource) {
        if (sInstance == null) {
            sInstance = new WakeLockTaskScheduler(contextSource);
        }

        return sInstance;
    }

    private WakeLockTaskScheduler(ContextSource contextSource) {
        wakeLock = WakeAlarm.create(contextSource, "WakefulNetworkScheduler");
        pendingTasks = new HashMap();
    }

    @Override
    public NetworkJobScheduler getDelegate() {
        return null;
    }

    @Override
    public synchronized Integer scheduleJob(String tag, NetworkJobListener listener) {
        // The counter is static and starts at zero, so the first id handed out is 1.
        Integer taskId = nextTaskId.incrementAndGet();
        pendingTasks.put(taskId, Pair.of(tag, listener));
        log.debug("(%s) new task #%d added, now tasks: %d", tag, taskId, pendingTasks.size());
        // Only the first pending task acquires the lock; later tasks rely on it already being
        // held.
        if (pendingTasks.size() == 1) {
            log.debug("acquiring wake lock");
            wakeLock.acquire();
        }

        // The listener is started while this object's monitor is still held, after the wake lock
        // is in place.
        listener.onNetworkStart();
        return taskId;
    }

    @Override
    public synchronized void terminateJob(int taskId) {
        // An unknown or already removed id changes nothing, so the lock is released only once each
        // time the map becomes empty.
        Pair taskPair = (Pair) pendingTasks.remove(taskId);
        if (taskPair == null) {
            log.warn("task #%d was not found", taskId);
        } else {
            String tag = (String) taskPair.first;
            log.debug("(%s) task #%d removed, now tasks: %d", tag, taskId, pendingTasks.size());
            if (pendingTasks.isEmpty()) {
                log.debug("releasing wake lock");
                wakeLock.release();
            }
        }
    }

    @Override
    public Object clone() {
        return getDelegate();
    }

    private final Logger log = Logger.getLogger(getClass());
    private final WakeAlarm wakeLock;
    private final Map pendingTasks;
    private static final AtomicInteger nextTaskId;

    static {
        nextTaskId = new AtomicInteger();
    }

}
