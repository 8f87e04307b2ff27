/*
 * Holds back exit events from a ContextStore until an exit filter from the factory passes, and
 * lets a quick re-entry cancel the exit altogether. The store's listener passes enter events
 * straight to the downstream listener unless an exit filter is pending for that key. It sends exit
 * events into startExitFilter unless the ContextTracker set through setListener reports an enter
 * filter still pending. pendingExitFilters is the shared state: fences in it still count as
 * current in getContexts and isTracked, and removeContext and replaceAll cancel or restart its
 * entries. setListener must be called before the first exit event arrives.
 */
package com.dravizo.context;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.report.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class ExitFenceHandler extends AbstractFenceMonitor {
    final Logger log = Logger.getLogger(getClass());

    private final ContextRequestFactory filterFactory;
    private final ContextStore monitor;
    /**
     * Keyed by fence; each value holds a started request that must be cancelled when it is
     * replaced or removed.
     */
    final Map<FenceKey, FilterState> pendingExitFilters = new HashMap<FenceKey, FilterState>();
    ContextTracker listener2;

    ExitFenceHandler(ContextStore monitor, ContextRequestFactory contextFactory) {

        this.monitor = monitor;
        this.filterFactory = contextFactory;

        monitor.addListener(new ContextListener() {
            @Override
            public void onContextAdded(final FenceKey key, final Timestamp timestamp, final Map params) {
                if (log.isDebugEnabled()) {
                    log.debug("got enter for " + key);
                }

                FilterState currentFilterState = pendingExitFilters.get(key);
                if (currentFilterState == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("no pending exit filter for " + key + ", passing enter event");
                    }

                    listener.onContextAdded(key, timestamp, params);
                    return;
                }

                if (log.isDebugEnabled()) {
                    log.debug("aborting pending exit filter for " + key);
                }

                // A re-entry while the exit is still being filtered cancels the filter and
                // swallows the enter, so downstream sees neither the exit nor the new enter.
                currentFilterState.filter.cancel();
                pendingExitFilters.remove(key);
            }

            @Override
            public void onContextUpdated(FenceKey key, final Timestamp timestamp, final Map params) {
                if (log.isDebugEnabled()) {
                    log.debug("got exit for " + key);
                }

                // The tracker's answer decides whether this exit is dropped;
                // FenceEnterHandler.isPending, for example, also cancels the pending enter filter.
                if (listener2.isPending(key)) {
                    if (log.isDebugEnabled()) {
                        log.debug("skipping exit filter due to pending enter filter for " + key);
                    }

                    return;
                }

                startExitFilter(key, timestamp, params);
            }
        });
    }

    private void startExitFilter(final FenceKey key, final Timestamp timestamp, final Map params) {
        ContextRequest request = filterFactory.createRequest(key, getVenue(key), getEvent(key));
        // The new state is stored before start so that a request finishing synchronously finds and
        // removes its own entry; any older request for the same key is cancelled.
        FilterState previous = pendingExitFilters.put(key, new FilterState(request, params, timestamp));
        if (previous != null) {
            previous.filter.cancel();
        }
        request.start(new RequestCallback() {
            @Override
            public void onResult(Timestamp resultTime) {
                if (log.isDebugEnabled()) {
                    log.debug("exit filter passed for " + key);
                }

                // exitDelay is the whole number of seconds from the exit to the filter result,
                // truncated: 90500 ms gives "90".
                long delayMs = resultTime.millisSince(timestamp);
                pendingExitFilters.remove(key);
                listener.onContextUpdated(key, resultTime, ContextUtils.mergeMaps(params, ContextUtils.singletonMap("exitDelay", String.valueOf((int) (delayMs / 1000)))));
            }
        }, timestamp);
    }

    @Override
    public Set<FenceKey> getContexts() {
        // Fences whose exit is still being filtered stay in the set, because downstream has not
        // yet been told they were left.
        Set<FenceKey> set = new HashSet<FenceKey>(monitor.getContexts());
        set.addAll(pendingExitFilters.keySet());
        return set;
    }

    void setListener(ContextTracker listener2) {
        this.listener2 = listener2;
    }

    @Override
    public void removeContext(FenceKey context) {
        super.removeContext(context);

        monitor.removeContext(context);
        // remove returns the state so that the request it holds can be cancelled.
        FilterState previous = pendingExitFilters.remove(context);

        if (previous != null) {
            if (log.isDebugEnabled()) {
                log.debug("cancelling exit filter for " + context);
            }
            previous.filter.cancel();
        }
    }

    @Override
    public void replaceAll(Set replaceList,
                           Set removeList,
                           Map timestamps,
                           Map venues) {

        super.replaceAll(replaceList, removeList, timestamps, venues);
        // The store gets no remove list; removed fences are handled below by starting exit
        // filters.
        monitor.replaceAll(replaceList, null, timestamps ,venues);

        Set<FenceKey> pending = new HashSet(removeList);
        // Only fences the store no longer holds get an exit filter, started now with empty params.
        pending.removeAll(monitor.getContexts());

        for (FenceKey fence : pending) {
            if (log.isDebugEnabled()) {
                log.debug("restarting exit filter for " + fence);
            }
            startExitFilter(fence, Timestamp.obtain(), ContextUtils.emptyMap);
        }
    }

    @Override
    public boolean shouldAccept(FenceKey key, FenceInfo info, FilterConfig config) {
        // The base call runs only for its side effects; the store's answer is returned.
        super.shouldAccept(key, info, config);
        return monitor.shouldAccept(key, info, config);
    }

    @Override
    public boolean isTracked(FenceKey key) {
        return monitor.isTracked(key) || pendingExitFilters.containsKey(key);
    }
}
