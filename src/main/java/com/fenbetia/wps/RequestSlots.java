package com.fenbetia.wps;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.power.PowerMonitor.PowerSource;
import com.fenbetia.util.EventSelector;
import com.fenbetia.wps.fixes.LocationSet;

import java.util.Collection;
import java.util.List;

/**
 * A base class for position requests. It holds the current request
 * and, optionally, a pending one that replaces it when promoted.
 */
abstract class RequestSlots implements ResultCallback
{
    /**
     * Both slots are guarded by this object's lock, except for getCurrent.
     */
    private RequestParams current;
    private RequestParams pending;

    RequestSlots(RequestParams current_) {
        current = current_;
        pending = null;
    }

    abstract void handleAps(Collection aps);
    abstract WPSContinuation onFailure(WPSReturnCode result, Timestamp timestamp);

    abstract void handleEvent(PowerSource source);

    abstract boolean acceptLocation(Timestamp timestamp);

    abstract void onStart();
    abstract void onStop();

    abstract void onPause();
    abstract void onResume();

    abstract WPSContinuation startScan(List aps, EventSelector scanner);
    
    abstract WPSContinuation startLocating
        (LocationSet gps_locations,
         EventSelector lastScan,
         boolean in_follower,
         boolean power_save,
         boolean duringBooster,
         List dormantPeriodicScans);

    // always accepts the pending request:
    synchronized boolean setPending(RequestParams pendingRequest) {
        // Overwrites any earlier pending request, which is then dropped without ever becoming
        // current.
        pending = pendingRequest;
        return true;
    }

    // return true if a pending request was promoted to current,
    // or false if there was none:
    synchronized boolean promotePending() {
        // Promotion moves pending into current and clears pending in one locked step.
        boolean differ = hasPending();
    
        if (differ) {
            current = pending;
            pending = null;
        }
    
        return differ;
    }

    synchronized boolean hasPending() {
        return pending != null;
    }

    RequestParams getCurrent() {
        return current;
    }

    synchronized RequestParams getActive() {
        // The pending request, when present, takes precedence over the current one.
        return hasPending() ? pending : current;
    }
}
