package com.fenbetia.wps;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.http.LogEvents;
import com.fenbetia.spi.http.Transport;
import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.EventBuilder;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.util.EventSelector;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.fixes.LocationSnapshot;
import com.fenbetia.wps.tiling.SnapshotManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Keeps track of asynchronous remote requests.
 */
class RemoteRequestTracker
{
    /** The logger */
    private final Logger                log = Logger.getLogger(RemoteRequestTracker.class);
    /** The remote locator */
    private final RemoteLocator         remote;
    /** maps the set of scans in the request to the pending request that scanned the set */
    private final Map        pendingRequests = new TreeMap();
    /** Whether we are unauthorized and when we set that */
    private Timestamp unauthorizedTimer;
    /** timestamp of when we last cleared */
    private Timestamp clearedAt;

    /**
     * Constructs a new remote request tracker.
     *
     * @param listener the SnapshotManager handed to the remote locator
     */
    RemoteRequestTracker(final SnapshotManager listener)
    {
        // A single RemoteLocator serves every request, so stop() aborts all of them at once.
        remote = new RemoteLocator(listener);
        // This sets clearedAt, so it is never null when setUnauthorizedTimer compares against it.
        clearUnauthorizedTimer();
    }

    /**
     * Atomically finds a pending request in the map and removes it.
     *
     * @param future the future of the request to find and remove
     *
     * @return the found entry, or null if none was found
     */
    private Pair removeEntry(final Future future)
    {
        // The map is keyed by snapshot, so finding a future takes a linear scan by identity. It is
        // atomic only because its caller, collectResponses, holds the lock.
        for (final Iterator it = pendingRequests.entrySet().iterator(); it.hasNext(); )
        {
            final Map.Entry e = (Map.Entry)it.next();
            if (((PendingRequest)e.getValue()).future == future)
            {
                final Pair pair =
                    Pair.of((LocationSnapshot)e.getKey(), (PendingRequest)e.getValue());
                it.remove();
                return pair;
            }
        }
        return null;
    }

    /**
     * Returns the responses we got from the server for the given completed requests.
     *
     * @return a sorted list of the results of the given requests
     */
    synchronized List collectResponses(final List futures)
    {
        final int numResponses = futures.size();
        final List responses = new ArrayList(numResponses);

        final Iterator it = futures.iterator();
        while (it.hasNext())
        {
            final Future future = (Future)it.next();

            // find the seed that sent this request and remove it from the map so that a duplicate
            // request won't be sent
            final Pair entry = removeEntry(future);
            // An entry can be missing after cancelAll cleared the map, or when the same future is
            // passed twice.
            if (entry == null)
            {
                log.debug("entry not found, must have been purged");
                continue;
            }
            assert !pendingRequests.containsKey(entry.first);

            // okay, now try to get the response
            assert future.isDone();
            Pair response;
            try
            {
                // A zero timeout means a future that is not yet done gives TimeoutException
                // instead of blocking.
                response = (Pair)future.get(0, TimeUnit.NANOSECONDS);
            }
            catch (CancellationException e)
            {
                // Cancelled or interrupted requests produce a ResultEntry with a null return code.
                response = Pair.of(null, null);
            }
            catch (InterruptedException e)
            {
                response = Pair.of(null, null);
            }
            catch (TimeoutException e)
            {
                log.warn("timed out getting response");
                response = Pair.of(null, null);
            }
            catch (ExecutionException e)
            {
                // getRemotely2 catches everything, so only a throw elsewhere in locate() reaches
                // this.
                log.fatal("location request failed with exception", e);
                assert false;

                response = Pair.of(null, null);
            }

            if (log.isDebugEnabled())
            {
                log.debug("remote async response received: " + entry.second
                    + " response=" + response);
            }
            if (Diagnostics.isEnabled())
            {
                Diagnostics.report(LogEvents.responseEvent("LocationRS", (WPSReturnCode)response.first));
            }

            // An unauthorized reply starts the back-off that isUnauthorized checks, timed from
            // now.
            if (response.first == WPSReturnCode.WPS_ERROR_UNAUTHORIZED)
            {
                log.debug("saving that the user is unauthorized");
                // The request's own start time is passed in so it can be compared with the last
                // clear.
                setUnauthorizedTimer(((PendingRequest)entry.second).timer);
            }

            responses.add(new ResultEntry((WPSReturnCode)response.first,
                (List)response.second, (LocationSnapshot)entry.first,
                ((PendingRequest)entry.second).iteration,
                ((PendingRequest)entry.second).scansCompleted));
        }

        // The order comes from ResultEntry's compareTo, not from completion order.
        Collections.sort(responses);

        return responses;
    }

    /**
     * @return true if there are pending requests
     */
    synchronized boolean hasPending()
    {
        return !pendingRequests.isEmpty();
    }

    /**
     * Sets the unauthorized timer to now and logs this action, unless the timer was cleared
     * since the request started.
     *
     * @param timestampBeforeClear the time the request was started
     */
    private void setUnauthorizedTimer(final Timestamp timestampBeforeClear)
    {
        // This is only called from collectResponses, which holds the lock that guards both timer
        // fields.
        if (timestampBeforeClear.compareTimestamp(clearedAt) < 0)
        {
            log.debug("setting unauthorized timer");
            unauthorizedTimer = Timestamp.obtain();
        }
        else
        {
            log.debug("not setting unauthorized timer because it was cleared since request started");
        }
    }

    /**
     * Clears the unauthorized timer and logs this action.
     */
    synchronized void clearUnauthorizedTimer()
    {
        log.debug("clearing unauthorized timer");
        unauthorizedTimer = null;
        // clearedAt is recorded so that unauthorized replies to requests already in flight can be
        // compared against it.
        clearedAt = Timestamp.obtain();
    }

    /**
     * @return true if we've been unauthorized recently
     */
    synchronized boolean isUnauthorized(final Timestamp now)
    {
        // The back-off lasts getRemoteUnauthorizedTimeout milliseconds after the reply. For
        // example, 60,000 blocks new requests for one minute.
        return unauthorizedTimer != null &&
            unauthorizedTimer.millisUntil(now) < WpsConfig.getRemoteUnauthorizedTimeout();
    }

    /**
     * Start an asynchronous request to the server; the given EventSelector is notified when the
     * response is received.
     *
     * @return true if we started a new request, false if we didn't
     */
    synchronized boolean startRequest(final RequestParams rp,
                                                final EventSelector es,
                                                final LocationSnapshot seed,
                                                final int iteration, final int scansCompleted,
                                                final boolean withScore)
    {
        log.debug("trying to send a remote request...");
        // The same timestamp is used for the back-off check and stored as the request's start
        // time.
        final Timestamp timer = Timestamp.obtain();

        if (isUnauthorized(timer))
        {
            log.debug("not starting a new request because we previously received a response of"
                + " unauthorized");
            return false;
        }

        if (!Transport.hasServerUrl())
        {
            log.debug("can't determine location remotely because network mode is not enabled");
            return false;
        }
        // This caps concurrent requests, and so worker threads.
        if (pendingRequests.size() >= WpsConfig.getMaxRemotePending())
        {
            log.debug("not starting a new request because there are too many pending: "
                + pendingRequests.size());
            return false;
        }

        // without authentication, this request will definitely fail, so we don't bother to send it
        final String username = rp.authentication.getUsername();
        // Both null and empty usernames are refused.
        if (username == null || username.equals(""))
        {
            log.debug("not starting a remote request because there is no username");
            return false;
        }

        // At most one request is in flight per seed. The TreeMap compares keys with compareTo, so
        // snapshots that compare equal count as the same seed.
        if (pendingRequests.containsKey(seed))
        {
            log.debug("not starting a new request because there is an outstanding one with the"
                + " same set of scanned info");
            return false;
        }

        if (Diagnostics.isEnabled())
        {
            Diagnostics.report(LogEvents.requestEvent("LocationRQ",
                EventBuilder.attribute("aps", Integer.valueOf(seed.getSet().getWifi().size())),
                EventBuilder.attribute("cells", Integer.valueOf(seed.getSet().getCell().size()))));
        }

        // The entry is stored while the lock is held, so collectResponses, also synchronized,
        // cannot look for a future before it is in the map.
        pendingRequests.put(seed, new PendingRequest(
            remote.requestLocationAsync(rp.authentication, rp.streetAddressLookup, seed,
            withScore, es), iteration, scansCompleted, timer));
        if (log.isDebugEnabled())
        {
            log.debug("started async remote location request for iteration " + iteration +
                    " (scan number " + scansCompleted + " complete), " +
                pendingRequests.size() + " in flight");
        }
        return true;
    }

    /**
     * Stop all asynchronous requests.
     */
    synchronized void cancelAll()
    {
        try
        {
            // cancel(true) interrupts the worker thread. done() still offers the future to the
            // sink, and collectResponses then skips it because the map is cleared.
            for (final PendingRequest req : (Collection<PendingRequest>) pendingRequests.values())
            {
                req.future.cancel(true);
            }
        }
        catch (Throwable t)
        {
            log.info("", t);
        }

        // The map is cleared even if a cancel threw.
        pendingRequests.clear();
    }

    /**
     * Aborts all active remote requests
     */
    void stop()
    {
        // This is not synchronized and leaves pendingRequests unchanged. Aborted requests finish
        // with WPS_ERROR and are removed when their responses are collected.
        remote.shutdown();
    }
}
