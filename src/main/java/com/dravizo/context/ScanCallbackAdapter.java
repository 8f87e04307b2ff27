/*
 * Forwards every wifi adapter event to its FenceSignalFilter's onWifiEvent, ignoring which source
 * raised it.
 */
package com.dravizo.context;

import com.fenbetia.util.EventSink;
import com.fenbetia.util.EventSource;

class ScanCallbackAdapter implements EventSink {
    final FenceSignalFilter owner;

    ScanCallbackAdapter(FenceSignalFilter owner) {
        this.owner = owner;
    }

    @Override
    public void offer(EventSource eventSource) {
        owner.onWifiEvent();
    }
}
