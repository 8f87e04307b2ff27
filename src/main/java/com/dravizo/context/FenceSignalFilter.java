/*
 * Confirms that a fence's access points are in sight before reporting an entry. start stores the
 * callback and starts the wifi adapter, whose events reach onWifiEvent through
 * ScanCallbackAdapter; each new scan is posted to the store's scheduler as a ScanTask, which calls
 * filterScan. On the first match after start, filterScan closes the adapter and passes the matched
 * entry's timestamp to the callback. cancel sets aborted, which the later steps check, and
 * releases the adapter and dwellTimer.
 */
package com.dravizo.context;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.wifi.WifiAdapter;
import com.fenbetia.spi.wifi.WifiException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

class FenceSignalFilter implements ContextRequest {
    private final Logger log = Logger.getLogger(getClass());

    private final FenceStore owner;
    private final FenceKey fence;
    private final FenceInfo signalSource;
    private final FilterConfig settings;
    private final WifiAdapter wifiScanner;
    /**
     * ThresholdMatcher deciding whether a scan matches this fence's signal source.
     */
    private final SetMerger fenceMatcher;
    private final AcceleratorClient dwellTimer;
    private RequestCallback listener = null;
    private boolean aborted = false;
    /**
     * Lets the callback fire at most once, even when several ScanTasks were queued before the
     * adapter closed.
     */
    private boolean entered = false;

    FenceSignalFilter(FenceStore owner, FenceKey fence, FenceInfo signalSource, FilterConfig settings)
            throws WifiException {

        this.owner = owner;
        this.fence = fence;
        this.signalSource = signalSource;
        this.settings = settings;
        this.wifiScanner = WifiAdapter.create(owner.holder);
        this.fenceMatcher = new ThresholdMatcher();
        this.dwellTimer = new AcceleratorClient(owner.holder.getContext(),
                String.format("%s[%s]", getClass().getSimpleName(), fence));
        this.wifiScanner.attach(new ScanCallbackAdapter(this));
    }

    final void filterScan(List visibleAps) {
        if (aborted) {
            if (log.isDebugEnabled()) {
                log.debug("filter aborted for " + fence);
            }
            return;
        }

        // Only this fence's signalSource is offered to the matcher; an empty result keeps the
        // adapter running for later scans.
        Set found = fenceMatcher.merge(ContextUtils.setOf(new FenceInfo[]{signalSource}), visibleAps);
        if (found.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug("no fence aps visible for %s, waiting for new scan or EXIT event", fence);
            }
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("got visible aps for %s, passing ENTER event", fence);
        }

        // Matches arriving before start are dropped without closing the adapter, so a scan after
        // start can still report.
        if (listener == null) {
            if (log.isDebugEnabled()) {
                log.debug("filter not started yet for " + fence);
            }
            return;
        }

        wifiScanner.close();

        if (!entered) {
            entered = true;
            // The reported timestamp comes from the first matched entry, cast to
            // ListBackedContext.
            listener.onResult(((ListBackedContext) found.iterator().next()).getTimestamp());
        } else {
            log.warn("unexpected scan, already passed: " + fence);
        }
    }

    final void onWifiEvent() {
        if (log.isDebugEnabled()) {
            log.debug("got wifi event for " + fence);
        }

        if (aborted) {
            if (log.isDebugEnabled()) {
                log.debug("filter aborted for " + fence);
            }
            return;
        }

        // dwellTimer is unbound on every wifi event, even when no new scan is available.
        dwellTimer.unbind();

        List scanResults = new ArrayList();
        if (!wifiScanner.pollScan(scanResults)) {
            if (log.isDebugEnabled()) {
                log.debug("no new scan completed for " + fence);
            }
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("got new scan for %s: %s", fence, scanResults);
        }

        // Matching runs later on the scheduler, not in the adapter callback, which is why
        // filterScan checks aborted again.
        owner.scheduler.postNamed("signalCheckFenceVisibility", new ScanTask(this, scanResults));
    }

    private boolean isFilterMode() {
        // Only the filter and limited foreground modes bind dwellTimer during start.
        String mode = ConfigDefaults.getForegroundMode(owner.settings.getConfig(), settings.getParsedParams());
        return "filter".equals(mode) || "limited".equals(mode);
    }

    @Override
    public void cancel() {
        if (log.isDebugEnabled()) {
            log.debug("aborting signal filter for " + fence);
        }

        aborted = true;
        wifiScanner.close();
        dwellTimer.unbind();
    }

    @Override
    public void start(@NotNull RequestCallback listener, Timestamp t) {
        // A second start after one that stored the callback throws; after cancel, start returns
        // without storing it.
        if (this.listener != null) {
            throw new IllegalStateException("filter called second time");
        }

        if (aborted) {
            log.debug("filter already aborted for " + fence);
            return;
        }

        this.listener = listener;

        if (isFilterMode()) {
            dwellTimer.bind();
        }

        wifiScanner.start();
        // When the adapter reports unavailable, dwellTimer is released again and the filter relies
        // on later wifi events to bring scans.
        if (!wifiScanner.isAvailable()) {
            log.debug("unable to start scan, waiting for background scan");
            dwellTimer.unbind();
        }
    }
}
