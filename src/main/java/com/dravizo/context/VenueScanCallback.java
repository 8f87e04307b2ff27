/*
 * Forwards every wifi adapter event to its VenueFenceMonitor's onWifiEvent, ignoring which source
 * raised it.
 */
package com.dravizo.context;

import com.fenbetia.util.EventSink;
import com.fenbetia.util.EventSource;

class VenueScanCallback implements EventSink {
    final VenueFenceMonitor owner;

    VenueScanCallback(VenueFenceMonitor owner) {
        this.owner = owner;
    }

    @Override
    public void offer(EventSource eventSource) {
        owner.onWifiEvent();
    }
}
