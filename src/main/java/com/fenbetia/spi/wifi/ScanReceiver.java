/*
 * Handles the Wi-Fi broadcasts that WifiAdapterImpl registers for: scan results becoming
 * available, and Wi-Fi state changes. When scan results arrive, it turns them into
 * AccessPointRecords, appends them to the adapter's scanResults list, drops throttled cached
 * results, and merges in the connected AP. It then releases the scan lock and ends the adapter's
 * scanning state. When Wi-Fi is enabled, it clears the re-enable marker; when Wi-Fi turns off, it
 * ends a scan that the shutdown interrupted. All adapter state is read and written while holding
 * the adapter's monitor, and the listener is notified only after that monitor is released.
 */
package com.fenbetia.spi.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.fenbetia.spi.DurationFormatter;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.ReportJson;
import com.fenbetia.wps.WpsConfig;

import java.util.List;

final class ScanReceiver extends BroadcastReceiver
{
    /**
     * The adapter is both the owner of the state changed here and the lock object shared with its
     * synchronized methods.
     */
    final WifiAdapterImpl adapter;

    ScanReceiver(final WifiAdapterImpl adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // Set inside the lock but acted on after it is released, so the listener callback never
        // runs while the adapter's monitor is held.
        boolean notify = false;

        // Catches Throwable so that any failure is logged rather than escaping from onReceive.
        try {
            // Uses the same monitor as the adapter's synchronized methods, so pollScan and scan
            // starts cannot interleave with these updates.
            synchronized(adapter)
            {
                // The adapter counts as created only once its WifiManager is non-null.
                if (!adapter.isCreated()) {
                    adapter.logger.debug("got event while destroyed");
                    return;
                }

                if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    final List scanResults = adapter.getScanResults();
                    if (scanResults == null) {
                        adapter.logger.warn("latest scan results are empty");
                        return;
                    }

                    // scanning is true only after the adapter itself started a scan, so any other
                    // result batch is reported as a background scan.
                    final String scanType = adapter.scanning ? "active" : "background";

                    // For an active scan, lastScanTime was stamped when the scan started, so this
                    // is the scan's duration; for a background batch it is the time since the
                    // previous scan.
                    final long scanDuration = adapter.lastScanTime.elapsed();
                    final boolean hasUpdated = WifiAdapterImpl.hasUpdatedResults(intent);

                    if (adapter.logger.isDebugEnabled()) {
                        adapter.logger.debug(
                            "%s scan complete with %d APs in %s (updated: %s)",
                            scanType,
                            scanResults.size(),
                            DurationFormatter.formatDuration(scanDuration),
                            hasUpdated);
                    }

                    final long millis = System.currentTimeMillis();
                    final Timestamp timestamp = Timestamp.obtain();
                    // Appends rather than replaces, so records accumulate until pollScan drains
                    // them; entries with null or unparsable BSSIDs, token SSIDs, or the [IBSS]
                    // ad-hoc flag are skipped.
                    adapter.addScanResults(scanResults, millis, timestamp, adapter.scanResults);
                    // Set even when throttled results are cleared below, so pollScan still
                    // reports fresh results.
                    adapter.hasFreshResults = true;

                    if (Diagnostics.isEnabled()) {
                        Diagnostics.record(
                            ReportJson.wifiScanReport(
                                adapter.scanResults,
                                scanType,
                                scanDuration,
                                hasUpdated));
                    }

                    // Diagnostics has already recorded the batch, so cached results (API 23+ with
                    // EXTRA_RESULTS_UPDATED false) are logged there but not handed out.
                    if (!hasUpdated) {
                        adapter.logger.warn("clearing throttled scan");
                        adapter.scanResults.clear();
                    }

                    // createConnectedEntry returns null when the device is not associated, when
                    // the BSSID is the placeholder MAC, or when config forces "not connected".
                    final WifiInfo connectedInfo = adapter.wifiManager.getConnectionInfo();

                    // check if connected to a wi-fi AP, if so lets add it in
                    // if the scan results don't already have it
                    final AccessPointRecord entry =
                        adapter.createConnectedEntry(connectedInfo, millis, timestamp);

                    // if it's already in the scan results then just update it
                    if (entry != null && !WifiAdapterImpl.replaceEntry(adapter.scanResults, entry)) {
                        /*
                         * Scan results do not contain the connected AP.  Add it unless its
                         * SSID contains the GoGo token.
                         */
                        if (
                            connectedInfo.getSSID() != null &&
                            connectedInfo.getSSID().contains(WpsConfig.getGoGoSsidToken()))
                        {
                            adapter.logger.debug(
                                "ignoring %s connected AP: %s",
                                WpsConfig.getGoGoSsidToken(),
                                entry.getCell());
                        } else {
                            adapter.logger.debug("scan results didn't contain the connected AP, adding it");
                            adapter.scanResults.add(entry);
                        }
                    }

                    if (adapter.logger.isDebugEnabled()) {
                        adapter.logger.debug("scanned aps: " + adapter.scanResults);
                    }

                    // release the wifi lock if we're holding it
                    if (adapter.wifiLock.isHeld()) {
                        // The lock was acquired before the scan started, so it is released as soon
                        // as any result batch arrives.
                        adapter.wifiLock.release();
                    }

                    // note that we might get this via the 'wifi disabled during scan' case
                    if (!adapter.scanning) {
                        // A background batch becomes the new lastScanTime, so the adapter's
                        // background-scan timeout is measured from it.
                        adapter.lastScanTime = timestamp;
                    }

                    // Clearing this ends the in-progress window that isReady checks.
                    adapter.scanning = false;

                    notify = true;
                } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    // Reads the current state from the manager instead of from the intent's
                    // extras.
                    int wifiState = adapter.wifiManager.getWifiState();

                    if (adapter.logger.isDebugEnabled()) {
                        adapter.logger.debug("wifi state changed: " + wifiState);
                    }

                    if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                        adapter.logger.debug("wifi now enabled");
                        // With reEnableTime null, isConnected no longer reports an enable
                        // operation as in progress.
                        adapter.reEnableTime = null;
                        notify = true;
                    } else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                        // When scanning is always available, the scan continues with Wi-Fi off, so
                        // scanning stays true and no notification is sent.
                        if (adapter.scanning && !adapter.isScanAlwaysAvailable()) {
                            // wifi has been turned off during a scan
                            adapter.logger.debug("wifi disabled during scan");
                            adapter.scanning = false;

                            notify = true;
                        } else {
                            // proper disable
                            adapter.logger.debug("wifi now disabled");
                        }
                    }
                } else {
                    // Only the two actions added to the receiver's filter are expected here.
                    adapter.logger.warn("got unexpected intent: " + intent);
                }
            } // synchronized

            // notify outside the synchronized block
            if (notify) adapter.notifyListener();
        } catch (final Throwable t) {
            // ensure logging of exception
            adapter.logger.warn("error in wifi broadcast receiver", t);
        }
    }
}
