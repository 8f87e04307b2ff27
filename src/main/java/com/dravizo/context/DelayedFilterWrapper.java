/*
 * Wraps a ContextRequest so it begins only once a fixed delay, measured from the begin time passed
 * to start, has run out. start works out the remaining delay and either calls execute at once or
 * posts a Runnable to the store's scheduler that calls execute later. execute then starts the
 * wrapped filter and relays its result to the caller's callback. The aborted flag is shared by all
 * three paths: once cancel sets it, a pending Runnable returns early and a late result from the
 * wrapped filter is dropped.
 */
package com.dravizo.context;

import com.fenbetia.spi.DurationFormatter;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.report.FilterTrace;
import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Wraps a context filter, delaying its start by a certain duration
 */
class DelayedFilterWrapper implements ContextRequest {
    final Logger log = Logger.getLogger(getClass());

    private final FenceStore scheduler;

    /**
     * Total delay measured from the begin time; start compares it with beginTime.elapsed().
     */
    private final long delayUntil;

    ContextRequest filter;
    boolean aborted = false;
    /**
     * Set once by start; a non-null value marks the wrapper as already started.
     */
    RequestCallback callback = null;
    /**
     * Stays null when the delay had already run out and execute ran directly.
     */
    private Runnable scheduledTask;

    DelayedFilterWrapper(long delayUntil, ContextRequest filter, FenceStore scheduler) {
        this.delayUntil = delayUntil;
        this.filter = filter;
        this.scheduler = scheduler;
    }

    /**
     * The wrapped filter gets a fresh Timestamp.obtain() as its begin time, so its own timing
     * starts when the delay ends, not at the original begin time.
     */
    final void execute() {
        if (log.isDebugEnabled()) {
            log.debug("executing filter: " + filter);
        }

        if (Diagnostics.isEnabled()) {
            Diagnostics.record(FilterTrace.progress("DelayedFilterWrapper", "executing " + filter));
        }

        filter.start(new RequestCallback() {
            @Override
            public void onResult(Timestamp timestamp) {
                // Checked when the result arrives, so a cancel that comes after the wrapped filter
                // started still suppresses the result.
                if (!aborted) {
                    callback.onResult(timestamp);
                }
            }
        }, Timestamp.obtain());
    }

    @Override
    public void cancel() {
        // Repeated cancels do nothing, so the scheduled task and the wrapped filter are each
        // cancelled at most once.
        if (aborted) {
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("aborting delayed filter: " + filter);
        }

        if (Diagnostics.isEnabled()) {
            Diagnostics.record(FilterTrace.progress("DelayedFilterWrapper", "aborting filter: " + filter));
        }

        // Set before cancelling so that a Runnable the scheduler has already picked up sees the
        // flag and returns.
        aborted = true;

        scheduler.scheduler.cancel(scheduledTask);
        filter.cancel();
    }

    @Override
    public void start(@NotNull RequestCallback callback, Timestamp beginTime) {
        // Only one start per wrapper: a second call throws, whether or not the first was
        // cancelled.
        if (this.callback != null) {
            throw new IllegalStateException("filter called second time");
        }

        // If cancel came before start, the callback is not stored and nothing runs or is reported.
        if (aborted) {
            log.debug("aborted");
            return;
        }

        this.callback = callback;

        long elapsed = beginTime.elapsed();
        // Example: delayUntil 5000 with 2000 already elapsed leaves 3000 to wait; with 6000
        // elapsed the result is -1000 and the filter runs immediately.
        final long remaining = delayUntil - elapsed;

        if (log.isDebugEnabled()) {
            log.debug("requested a delay of %s for %s (elapsed %s)", DurationFormatter.formatDuration(delayUntil), filter, DurationFormatter.formatDuration(elapsed));
        }

        if (log.isDebugEnabled()) {
            log.debug("remaining delay is %s for %s", DurationFormatter.formatDuration(remaining), filter);
        }

        if (remaining <= 0) {
            if (Diagnostics.isEnabled()) {
                Diagnostics.record(FilterTrace.progress("DelayedFilterWrapper", "skipping " + filter));
            }

            execute();
        } else {
            scheduledTask = new Runnable() {
                @Override
                public void run() {
                    if (aborted) {
                        if (log.isDebugEnabled()) {
                            log.debug("filter already aborted: " + filter);
                        }
                        return;
                    }

                    if (Diagnostics.isEnabled()) {
                        Diagnostics.record(FilterTrace.delayed("DelayedFilterWrapper", "delayed by " + DurationFormatter.formatDuration(remaining) + ": " + filter));
                    }

                    execute();
                }
            };

            if (Diagnostics.isEnabled()) {
                Diagnostics.record(FilterTrace.delayed("DelayedFilterWrapper", "delaying by " + DurationFormatter.formatDuration(remaining) + ": " + filter));
            }

            // Posted under the tag "delayedFilter"; the same Runnable is kept in scheduledTask so
            // cancel can remove it.
            scheduler.scheduler.postDelayed("delayedFilter", scheduledTask, remaining);
        }
    }

    @Override
    public String toString() {
        return filter.toString();
    }
}
