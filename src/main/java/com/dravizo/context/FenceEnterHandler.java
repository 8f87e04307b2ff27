/*
 * Holds back enter events from a ContextStore until an enter filter passes, then adds the filter's
 * delay in seconds to the event params. An enter event starts a filter through startEnterFilter
 * unless the fence is in enteredFences. An exit event is forwarded only when isPending finds no
 * filter to cancel, so a quick exit swallows both the enter and the exit. register, called when a
 * fence has already reported events, cancels the pending filter and emits the enter at once, and
 * release clears that mark. pendingFilters and enteredFences are the shared state read by
 * getContexts, isTracked and replaceAll.
 */
package com.dravizo.context;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.report.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class FenceEnterHandler extends AbstractFenceMonitor implements ContextTracker {
    final Logger log = Logger.getLogger(getClass());

    private final ContextRequestFactory filterFactory;
    private final ContextStore monitor;
    /**
     * Stores enter times and measurements per fence and name; replaceAll reads them back to
     * restart filters.
     */
    private final CampaignDatabase timestamps;

    /**
     * Each value holds a started request, which is cancelled when replaced, removed through
     * isPending, or cut short by register.
     */
    final Map<FenceKey, FilterState> pendingFilters = new HashMap<FenceKey, FilterState>();
    /**
     * Fences marked by register; an enter for them skips the filter until release or removeContext
     * clears the mark.
     */
    final Set<FenceKey> enteredFences = new HashSet<FenceKey>();
    final String name;

    FenceEnterHandler(ContextStore monitor, ContextRequestFactory filterFactory, String name, CampaignDatabase timestamps) {
        this.monitor = monitor;
        this.name = name;

        monitor.addListener(new ContextListener() {
            @Override
            public void onContextAdded(final FenceKey key, final Timestamp timestamp, final Map params) {
                if (log.isDebugEnabled()) {
                    log.debug("got enter for " + key);
                }

                // some events were already reported for this fence, continue without filter
                if (enteredFences.contains(key)) {
                    if (log.isDebugEnabled()) {
                        log.debug("skipping filter start for fence " + key);
                    }
                    // Start and end time are the same, so the reported delay is "0".
                    emitEnter(key, timestamp, timestamp, params);
                } else {
                    startEnterFilter(key, timestamp, params);
                }
            }

            @Override
            public void onContextUpdated(FenceKey key, Timestamp timestamp, Map params) {
                if (log.isDebugEnabled()) {
                    log.debug("got exit for " + key + " from " + name);
                }

                // isPending also cancels and removes the pending filter, so an exit during
                // filtering drops both the enter and the exit.
                if (!isPending(key)) {
                    if (log.isDebugEnabled()) {
                        log.debug("no pending " + name + " filter for " + key + ", passing exit event");
                    }

                    listener.onContextUpdated(key, timestamp, params);
                }
            }
        });

        this.filterFactory = filterFactory;
        this.timestamps = timestamps;
    }

    private void startEnterFilter(final FenceKey key, final Timestamp timestamp, final Map params) {
        final ContextRequest request = filterFactory.createRequest(key, getVenue(key), getEvent(key));
        // Stored before start so that a synchronous result removes this entry; any older request
        // for the key is cancelled.
        FilterState previous = pendingFilters.put(key, new FilterState(request, params, timestamp));
        if (previous != null) {
            previous.filter.cancel();
        }
        request.start(new RequestCallback() {
            @Override
            public void onResult(Timestamp resultTime) {
                if (log.isDebugEnabled()) {
                    log.debug(name + " filter passed for " + key);
                }

                pendingFilters.remove(key);
                emitEnter(key, timestamp, resultTime, params);
            }
        }, timestamp);
    }

    private void emitEnter(FenceKey key, Timestamp filterStartTime,
                           Timestamp filterEndTime, Map params) {

        long delayMs = filterEndTime.millisSince(filterStartTime);
        // Whole seconds, truncated: 2999 ms gives "2".
        final String delay = String.valueOf((int) (delayMs / 1000));
        params = ContextUtils.mergeMaps(params, ContextUtils.singletonMap("delay", delay));

        listener.onContextAdded(key, filterEndTime, params);
    }

    @Override
    public Set<FenceKey> getContexts() {
        Set<FenceKey> set = new HashSet<FenceKey>(monitor.getContexts());
        // Fences still being filtered are hidden, because downstream has not been told of their
        // enter.
        set.removeAll(pendingFilters.keySet());
        return set;
    }

    @Override
    public void removeContext(FenceKey context) {
        super.removeContext(context);

        enteredFences.remove(context);

        monitor.removeContext(context);

        // Called for its side effect of cancelling and dropping a pending filter; the return value
        // is unused.
        isPending(context);
    }

    @Override
    public void replaceAll(Set replaceList,
                           Set removeList,
                           Map timestamps,
                           Map venues) {

        super.replaceAll(replaceList, removeList, timestamps, venues);

        monitor.replaceAll(replaceList, removeList, timestamps, venues);

        // Every fence the store still holds after the update, apart from removed ones, has its
        // filter restarted; startEnterFilter cancels any filter already pending for it.
        Set<FenceKey> pending = new HashSet(monitor.getContexts());
        pending.removeAll(removeList);

        for (FenceKey fence : pending) {
            if (log.isDebugEnabled()) {
                log.debug("restarting filter for " + fence);
            }

            // If no enter time is stored, the fence is skipped and gets neither a filter nor an
            // enter event.
            Long timestamp = this.timestamps.fetchEnterTime(fence, name);
            if (timestamp == null) {
                log.error("failed to get timestamp for pending fence: " + fence);
                continue;
            }

            startEnterFilter(fence, ContextUtils.timestampAgo(timestamp.longValue()), this.timestamps.fetchMeasurements(fence, name));
        }
    }

    @Override
    public boolean shouldAccept(FenceKey key, FenceInfo info, FilterConfig config) {
        super.shouldAccept(key, info, config);
        return monitor.shouldAccept(key, info, config);
    }

    @Override
    public boolean register(FenceKey key, Timestamp firstEventTime) {
        // The mark is set even when no filter is pending, so later enters for this key bypass the
        // filter.
        enteredFences.add(key);
        FilterState state = pendingFilters.remove(key);
        if (state == null) {
            return false;
        }

        if (log.isDebugEnabled()) {
            log.debug("skipping filter for " + key);
        }

        state.filter.cancel();

        // The reported delay runs from the state's stored timestamp to the first event time, not
        // to a filter result.
        emitEnter(key, state.location, firstEventTime, state.params);
        return true;
    }

    @Override
    public boolean isTracked(FenceKey key) {
        // True only for fences the store tracks whose enter has already been emitted.
        return monitor.isTracked(key) && !pendingFilters.containsKey(key);
    }

    @Override
    public void release(FenceKey key) {
        enteredFences.remove(key);
    }

    @Override
    public boolean isPending(FenceKey key) {
        // Not a plain query: a pending filter is removed and cancelled, and true tells the caller
        // that an enter was suppressed.
        FilterState previous = pendingFilters.remove(key);
        if (previous != null) {

            if (log.isDebugEnabled()) {
                log.debug("aborting " + name + " filter for " + key);
            }

            previous.filter.cancel();
            return true;
        }
        return false;
    }
}
