/*
 * Builds the per-fence request that confirms an entry: a wifi signal check wrapped in a dwell
 * delay, or an immediate result when no dwell time is configured.
 */
package com.dravizo.context;

import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.wifi.WifiException;

class FenceFilterFactory implements ContextRequestFactory {
    private final Logger log = Logger.getLogger(getClass());

    private final FenceStore owner;

    FenceFilterFactory(FenceStore owner) {
        this.owner = owner;
    }

    @Override
    public ContextRequest createRequest(FenceKey fence, FenceInfo signalSource, FilterConfig settings) {
        try {
            // The configured dwell time is in seconds; 5 becomes 5000 ms for DelayedFilterWrapper,
            // while 0 or less picks ImmediateDriveInFilter.
            int dwellTime = ConfigDefaults.getSignalDwellTime(settings.getParsedParams()) * 1000;
            if (dwellTime <= 0) {
                if (log.isDebugEnabled()) {
                    log.debug("signal dwell time is disabled, skipping filter for " + fence);
                }
                return new ImmediateDriveInFilter();
            } else {
                ContextRequest filter = new FenceSignalFilter(owner, fence, signalSource, settings);
                return new DelayedFilterWrapper(dwellTime, filter, owner);
            }
        } catch (WifiException e) {
            throw new IllegalStateException("wifi is not available, signal engine not expected to be instantiated");
        }
    }
}
