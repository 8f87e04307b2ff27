package com.fenbetia.spi.wifi;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.WorkSource;
import android.provider.Settings;

import com.fenbetia.config.Tunables;
import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.DurationFormatter;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.platform.MethodInvoker;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.LruCache;
import com.fenbetia.wps.WpsConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * WifiAdapter implementation backed by Android's WifiManager.
 */
public class WifiAdapterImpl extends WifiAdapter
{
    // when true, assertion checks are skipped
    private final static boolean assertionsOff;

    /**
     * platform providing the context and the work source
     */
    private final ContextHolder platform;

    private final Context context;

    private final ScanReceiver scanReceiver;

    private static final WifiPowerControl wifiPowerControl;

    /**
     * how long an enabling operation counts as in progress after Wi-Fi was enabled
     */
    private static final long reEnableTimeoutMillis;

    /**
     * A connected BSSID equal to this value is never reported; createConnectedEntry returns null
     * for it.
     */
    private static final MacAddress invalidMac;

    /**
     * The extension methods of the WifiManager.
     */
    private final MethodInvoker scanMethodActive;
    /**
     * Null below API 9, where WorkSource is unavailable; tryScanWorkSource then returns false.
     */
    private final MethodInvoker scanMethodWorkSource;
    /**
     * Null unless Tunables.wifiScanResultsMethod names a method. When set, getScanResults tries it
     * before the platform call.
     */
    private final MethodInvoker scanMethodCustom;

    /**
     * Null until createWifiManager succeeds; isCreated() tests only this field.
     */
    WifiManager wifiManager;

    /**
     * AccessPointRecord entries gathered from scans. pollScan hands them out and clears them,
     * and close() clears them too.
     */
    final List scanResults;

    /**
     * time of the last scan
     */
    Timestamp lastScanTime;

    /**
     * Set when enable() switches on Wi-Fi before it is usable, and cleared on WIFI_STATE_ENABLED or by
     * disconnect(). isConnected() is true while it is younger than reEnableTimeoutMillis.
     */
    Timestamp reEnableTime;

    /**
     * true between a start of the scan and the first presence of new scan results after that
     */
    boolean scanning;

    // true if there are scan results that the listener hasn't seen yet
    boolean hasFreshResults = false;

    // wifi lock held while scanning
    WifiLockHolder wifiLock;

    // true between start() and close()
    private boolean open;

    /**
     * True while this adapter has not switched Wi-Fi on itself. enable() clears it after enabling
     * and disconnect() sets it after disabling, so disconnect() only turns off what enable() turned
     * on.
     */
    private boolean enableSuppressed;

    // cache for interning SSID strings
    private final LruCache scanCache = new LruCache(150);

    final Logger logger = Logger.getLogger(getClass());

    static {
        assertionsOff = true;

        wifiPowerControl = new WifiPowerControl();

        reEnableTimeoutMillis = WpsConfig.getMaxWifiEnablingTime();

        invalidMac = new MacAddress("020000000000");
    }

    public WifiAdapterImpl(final ContextSource platformIn) throws WifiException
    {
        platform = (ContextHolder)platformIn;
        context = platform.getContext();

        scanReceiver = new ScanReceiver(this);

        scanResults = new ArrayList();

        // Backdated by the background timeout so the first isAvailable() call treats cached
        // results as stale and scans.
        lastScanTime = Timestamp.before(WpsConfig.getBackgroundScanTimeout());

        reEnableTime = null;

        open = false;

        // assume wifi state is already back to what we want
        enableSuppressed = true;

        // Looked up by name at runtime. Callers read Pair.first as whether the call could be made
        // and Pair.second as its return value.
        scanMethodActive = new MethodInvoker(logger, WifiManager.class, "startScanActive");

        scanMethodWorkSource = Build.VERSION.SDK_INT >= 9 ?
            new MethodInvoker(logger, WifiManager.class, "startScan", WorkSource.class) : null;

        final String method = Tunables.wifiScanResultsMethod;
        scanMethodCustom = method != null ? new MethodInvoker(logger, WifiManager.class, method) : null;

        // Throws WifiException when the service is missing, so construction fails instead of
        // leaving wifiManager null.
        createWifiManager();
    }

    /**
     * Checks whether the intent indicates that the scan results in it are new, rather than
     * results that have been saved or cached.
     *
     * @param intent An intent with an action of {@link WifiManager#SCAN_RESULTS_AVAILABLE_ACTION}.
     *
     * @return true if the scan results in the intent are new, false if they are from cached or
     * saved results.
     */
    static boolean hasUpdatedResults(final Intent intent)
    {
        // EXTRA_RESULTS_UPDATED exists only from API 23; earlier results always count as new.
        if (Build.VERSION.SDK_INT < 23) {
            // always update results
            return true;
        } else {
            final Bundle extras = intent.getExtras();
            // if extras are missing, be optimistic
            if (extras == null) return true;

            // if resultsUpdated is present, use its value
            return extras.getBoolean(WifiManager.EXTRA_RESULTS_UPDATED, true);
        }
    }

    /**
     * Checks if the given WifiInfo corresponds to an AP we are associated to.
     *
     * @param info The WifiInfo to check. May be null.
     *
     * @return true if the given WifiInfo corresponds to an AP that we are associated to, false
     * otherwise.
     */
    static boolean isAssociated(final WifiInfo info)
    {
        return
            info != null &&
            info.getBSSID() != null &&
            info.getNetworkId() != -1 &&
            info.getSupplicantState() == SupplicantState.COMPLETED;
    }

    /**
     * From API 17 getSSID() wraps UTF-8 names in double quotes. "\"home\"" gives home, and any
     * unquoted value gives null.
     */
    private static String getSsidName(final WifiInfo info)
    {
        String ssid = info.getSSID();
        if (ssid == null) {
            return null;
        } else if (Build.VERSION.SDK_INT >= 17) {
            if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                return ssid.substring(1, ssid.length() - 1);
            } else {
                return null;
            }
        } else {
            return ssid;
        }
    }

    /**
     * If the given list contains a record with the same cell as the given record, then that
     * record is replaced with the given record. Otherwise, nothing is done.
     *
     * @return true if a record was replaced, false otherwise.
     */
    static boolean replaceEntry(final List list, final AccessPointRecord entry) {
        // Only the first record with an equal cell is replaced; the list keeps its order and size.
        for (ListIterator iter = list.listIterator(); iter.hasNext();) {
            final AccessPointRecord liter = (AccessPointRecord) iter.next();
            if (liter.getCell().equals(entry.getCell())) {
                iter.set(entry);
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a new WifiManager instance, using the Context given through the constructor.
     *
     * @throws WifiException if the wifi manager service is unavailable
     */
    private synchronized void createWifiManager() throws WifiException
    {
        logger.debug("wifi create()");

        // A second call is a no-op, so start() may call this every time.
        if (isCreated()) {
            // already created
            logger.debug("wifi adapter already created");
            return;
        }

        wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            // the wifi manager instance is needed to perform anything with wifi
            throw new WifiException("could not get wifi manager service");
        }

        // A new manager starts with no results from before.
        scanResults.clear();
        hasFreshResults = false;

        wifiLock = new WifiLockHolder(this, wifiManager);
    }

    /**
     * Registers the scan receiver for scan results and Wi-Fi state changes.
     */
    private void registerScanReceiver()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        logger.debug("registering SCAN_RESULTS_AVAILABLE_ACTION receiver");

        context.registerReceiver(scanReceiver, intentFilter);
    }

    /**
     * Removes the provider's scan receiver.
     */
    private void unregisterScanReceiver()
    {
        // Unregistering a receiver that isn't registered throws IllegalArgumentException. It is
        // logged and ignored so closing still completes.
        try {
            context.unregisterReceiver(scanReceiver);
            logger.debug("unregistered SCAN_RESULTS_AVAILABLE_ACTION receiver");
        } catch (IllegalArgumentException exception) { // receiver was not registered
            logger.info("error unregistering receiver", exception);
        }
    }

    /**
     * Add a list of access point records from scan results to a list.
     *
     * @param results
     *            a list of Android ScanResults
     *
     * @param millis
     *            the time when this scan occurred, in millis
     *
     * @param timestamp
     *            the timestamp of this scan
     *
     * @param output
     *            list to which {@link AccessPointRecord} equivalents for each scan result will
     *            be added
     */
    final void addScanResults(final List/*<ScanResult>*/ results,
                                     final long millis,
                                     final Timestamp timestamp,
                                     final List output)
    {
        final boolean isDebug = logger.isDebugEnabled();

        for (Iterator iterator = results.iterator(); iterator.hasNext();) {
            final ScanResult scanResult = (ScanResult)iterator.next();
            if (scanResult == null) continue;

            // Entries with a null or unparsable BSSID are skipped instead of aborting the whole
            // scan.
            if (scanResult.BSSID == null) {
                // not sure if this ever happens
                continue;
            }

            MacAddress bssid;
            try {
                bssid = new MacAddress(scanResult.BSSID);
            } catch (Throwable t) {
                logger.warn("couldn't parse MAC address: " + scanResult.BSSID, t);
                continue;
            }

            // ignore access points whose ssids contain the go-go token
            if (scanResult.SSID != null && scanResult.SSID.contains(WpsConfig.getGoGoSsidToken())) {
                if (isDebug) {
                    logger.debug("ignoring AP: %s (%s)", bssid, scanResult.SSID);
                }
                continue;
            }

            // Ad-hoc (IBSS) networks are dropped, so only infrastructure access points are kept.
            if (scanResult.capabilities != null && scanResult.capabilities.contains("[IBSS]")) {
                if (isDebug) {
                    logger.debug("ignoring ad-hoc AP: " + bssid);
                }
                continue;
            }

            if (isDebug) {
                logger.debug("scanned AP: %s (%s) %d", bssid, scanResult.SSID, scanResult.level);
            }

            // Every record from one call shares the same millis and timestamp.
            final AccessPointRecord record = new AccessPointRecord(
                bssid,
                scanResult.level,
                millis,
                timestamp,
                internSsid(scanResult.SSID),
                scanResult.frequency);
            output.add(record);
        }
    }

    /**
     * Returns the cached instance for an SSID seen before, so repeated scans reuse one string per
     * name.
     */
    private String internSsid(final String ssid)
    {
        if (ssid != null) {
            // check the cache first
            final String cachedSsid = (String)scanCache.get(ssid);
            if (cachedSsid != null) {
                return cachedSsid;
            } else {
                scanCache.put(ssid, ssid);
                return ssid;
            }
        } else {
            return null;
        }
    }

    @Override
    protected WifiAdapter forContext(final ContextSource newPlatform) throws WifiException
    {
        return new WifiAdapterImpl(newPlatform);
    }

    /**
     * isScanAlwaysAvailable exists from API 18; earlier releases never count as scanning with
     * Wi-Fi off.
     */
    final boolean isScanAlwaysAvailable()
    {
        if (Build.VERSION.SDK_INT >= 18) {
            return wifiManager.isScanAlwaysAvailable();
        } else {
            return false;
        }
    }

    /**
     * Tries to start an active Wi-Fi scan.
     * @return true if the scan was started, false otherwise.
     */
    private boolean tryScanActive()
    {
        // scanning changes only when the call could be made; otherwise it keeps the false set in
        // isAvailable().
        Pair result = scanMethodActive.invoke(wifiManager);

        if ((Boolean) result.first) {
            scanning = (Boolean) result.second;
        }

        return (Boolean) result.first;
    }

    private boolean tryScanWorkSource()
    {
        if (scanMethodWorkSource == null) {
            return false;
        }

        WorkSource workSource = platform.getWorkSource();
        if (workSource == null) {
            return false;
        }

        Pair result = scanMethodWorkSource.invoke(wifiManager, workSource);

        if ((Boolean) result.first) {
            scanning = (Boolean) result.second;
        }

        return (Boolean) result.first;
    }

    /**
     * On success lastScanTime marks the start that isReady() measures from. On failure the lock
     * taken in isAvailable() is released so it isn't held without a scan.
     */
    private boolean onScanStarted()
    {
        if (scanning) {
            lastScanTime = Timestamp.obtain();
            logger.debug("WiFi scan started...");
        } else {
            // release wifi lock if startScan fails
            logger.debug("couldn't start scan... releasing lock");
            wifiLock.release();
        }

        return scanning;
    }

    /**
     * Checks if the wifi adapter is created.
     *
     * @return true if the wifi adapter is created, false otherwise.
     */
    final boolean isCreated()
    {
        return (wifiManager != null);
    }

    private boolean canEnableWifi()
    {
        if (!isEnablingAllowed()) {
            return false;
        }

        // A missing setting defaults to 0, which counts as airplane mode off.
        final boolean airplane = (Settings.System.getInt(context.getContentResolver(),
                                                   Settings.Global.AIRPLANE_MODE_ON, 0) != 0);

        if (airplane) {
            // don't enable wifi in airplane mode
            logger.debug("airplane mode active, not enabling wifi");
            return false;
        }

        return true;
    }

    private boolean isEnablingAllowed()
    {
        if (!Tunables.wifiForceEnable) {
            logger.debug("wifi enabling is forbidden by build configuration");
            return false;
        }

        // From API 18 on, this adapter never switches Wi-Fi on itself.
        if (Build.VERSION.SDK_INT >= 18) {
            logger.debug("enabling wi-fi is not supported for JELLY_BEAN_MR2 and above");
            return false;
        }

        return true;
    }

    final List getScanResults()
    {
        if (!assertionsOff) assert (wifiManager != null);

        // A configured custom method takes precedence. The platform call is used only when it
        // can't be invoked.
        if (scanMethodCustom != null) {
            Pair result = scanMethodCustom.invoke(wifiManager);

            if ((Boolean) result.first) {
                return (List) result.second;
            }
        }

        return wifiManager.getScanResults();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized boolean isAvailable()
    {
        // Returns true when cached results already hold the connected AP (after notifying the
        // listener) or when a scan is running or was started. Returns false when closed, when
        // Wi-Fi is unusable, when the adapter or supplicant is busy, or when no scan starts.
        logger.debug("startScan()");

        final boolean isDebug = logger.isDebugEnabled();

        if (!isEnabled()) {
            logger.debug("wifi adapter is not open");
            return false;
        }

        // enable() may switch Wi-Fi on first, so the isScanning() check below sees the result.
        enable();

        if (!isScanning()) {
            logger.debug("wifi is not enabled (%d) can't start scan", wifiManager.getWifiState());
            return false;
        }

        final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (!assertionsOff) assert(connectionInfo != null);

        // use the same time and timestamp for the cached scan and the connected AP
        long millis = System.currentTimeMillis();
        Timestamp timestamp = Timestamp.obtain();

        // if Wi-Fi is associated then add that AP
        final AccessPointRecord connectedAP = createConnectedEntry(connectionInfo,
                                                                       millis,
                                                                       timestamp);

        final boolean isConnected = (connectedAP != null);
        if (isConnected) {
            if (isDebug) {
                logger.debug("connected to an AP: " + connectedAP);
            }

            // A running scan will bring fresher results, so the cache isn't consulted.
            if (scanning) {
                logger.debug("not using cached scan because new scan is in progress");
            } else if (lastScanTime.elapsed() >= WpsConfig.getBackgroundScanTimeout()) {
                logger.debug("timeout has been reached, will scan");
            } else {
                // see if current scan results contain the connected ap;
                // if not then just scan away
                List scan = getScanResults();
                // Cached records stay in scanResults even when the connected AP isn't among them,
                // and pollScan hands them out later.
                if (scan != null && !scan.isEmpty()) {
                    // add these results into current active list
                    addScanResults(scan, millis, timestamp, scanResults);

                    if (isDebug) {
                        logger.debug("cached scan results: " + scanResults);
                    }

                    // replace the matching entry with the connected AP
                    if (replaceEntry(scanResults, connectedAP)) {
                        logger.debug("connected AP found in cached scan results");
                        notifyListener();
                        return true;
                    }
                }

                logger.debug("connected AP not in the last scan results, will scan");
            }
        }

        // skip the scan while the adapter or the supplicant is busy connecting
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
        {
            final SupplicantState supplicantState = connectionInfo.getSupplicantState();
            if (SupplicantState.isValidState(supplicantState))
            {
                final NetworkInfo.DetailedState wifiStatus = WifiInfo.getDetailedStateOf(supplicantState);
                if (isDebug) {
                    logger.debug("wifi state = %s (%s)", wifiStatus, supplicantState);
                }

                // Only a scan this adapter started inside the isReady() window counts. Otherwise
                // the busy checks below still apply.
                if (wifiStatus == NetworkInfo.DetailedState.SCANNING && isReady()) {
                    logger.debug("wifi adapter already scanning");
                    return true;
                }

                // OBTAINING_IPADDR counts as busy only while no address is set yet (getIpAddress()
                // == 0).
                if (wifiStatus == NetworkInfo.DetailedState.AUTHENTICATING
                        || wifiStatus == NetworkInfo.DetailedState.CONNECTING
                        || (
                            wifiStatus == NetworkInfo.DetailedState.OBTAINING_IPADDR
                            && connectionInfo.getIpAddress() == 0))
                {
                    logger.debug("wifi busy. backing off");
                    return false;
                }

                if (supplicantState == SupplicantState.ASSOCIATING
                    || supplicantState == SupplicantState.FOUR_WAY_HANDSHAKE
                    || supplicantState == SupplicantState.GROUP_HANDSHAKE)
                {
                    logger.debug("supplicant busy. backing off");
                    return false;
                }
            }
        }

        if (isReady()) {
            // a scan is already running, don't start another one
            if (isDebug) {
                logger.debug("scan already in progress for %s",
                              DurationFormatter.formatDuration(lastScanTime.elapsed()));
            }
            return true;
        }

        // acquire wifi lock
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        } else {
            logger.debug("wifi lock already held");
        }

        // Starts each attempt below from false; onScanStarted() acts on whatever value is left.
        scanning = false;

        // startScanActive is tried only when not associated; with a connection, only the
        // work-source or plain scan is used.
        if (!isConnected) {
            // first try an active scan
            if (tryScanActive()) {
                return onScanStarted();
            }
        }

        if (!assertionsOff) assert (!scanning);

        // then try WifiManager.startScan(WorkSource)
        if (tryScanWorkSource()) {

            return onScanStarted();
        }

        if (!assertionsOff) assert(!scanning);

        // fall back to a plain scan
        try {
            // An exception leaves scanning false, so onScanStarted() releases the lock.
            scanning = wifiManager.startScan();
            if (!scanning) {
                logger.warn("couldn't start WiFi scan");
            }
        } catch (final Exception exception) {
            logger.info("couldn't start WiFi scan", exception);
        }

        return onScanStarted();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized boolean pollScan(final List/*<AccessPointRecord>*/ outputList)
    {
        // use our active scan list
        outputList.addAll(scanResults);

        // regardless of whether any of these succeed, we clear our internal list
        logger.debug("clearing scan results");
        // Records are handed out and cleared together, so each is delivered once. The return value
        // says whether a broadcast added results since the last call.
        scanResults.clear();
        final boolean previousHasFreshResults = this.hasFreshResults;
        this.hasFreshResults = false;

        return previousHasFreshResults;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized boolean isReady()
    {
        // A scan counts as running only while lastScanTime.elapsed() is below 20000. After that
        // isAvailable() may start another even if no results arrived.
        return scanning && lastScanTime.elapsed() < 20000;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AccessPointRecord getCurrentAp()
    {
        // Returns null until createWifiManager has succeeded.
        return !isCreated() ? null :
            createConnectedEntry(
                wifiManager.getConnectionInfo(),
                System.currentTimeMillis(),
                Timestamp.obtain());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized String getConnectedSsid() {
        logger.debug("getHardwareAddress()");

        if (!isCreated()) {
            logger.error("could not obtain MAC address since wifi adapter not created");
            return null;
        }

        final int sdkInt = Build.VERSION.SDK_INT;

        // From API 23 getMacAddress() no longer exposes the hardware address, so null is returned.
        if (sdkInt >= Build.VERSION_CODES.M) {
            logger.debug("hardware mac is not available since Android API 23 (running on API %d)", sdkInt);
            return null;
        }

        // A missing connection info or MAC shows up as NullPointerException and yields null.
        try {
            final String address = wifiManager.getConnectionInfo().getMacAddress().
                replaceAll(":", ""); // strip the colons

            if (address.contentEquals("020000000000")) {
                // this is the "invalid MAC" placeholder
                logger.warn("hardware mac %s is invalid (running on API %d)", address, sdkInt);
                return null;
            }

            if (logger.isDebugEnabled()) logger.debug("hardware MAC address: " + address);

            return address;
        } catch (final NullPointerException exception) {
            logger.error("could not obtain MAC address");
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized boolean isEnabled() {
        return open;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void start()
    {
        logger.debug("wifi open");

        try {
            createWifiManager();
        } catch (WifiException ex) {
            return;
        }

        if (!assertionsOff) assert(isCreated());
        if (!isCreated()) return;

        if (isEnabled()) {
            logger.debug("wifi adapter already open");
            return;
        }

        // The receiver is registered before open is set. A second call returns above, so it is
        // never registered twice.
        registerScanReceiver();

        open = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void enable() {
        logger.debug("wifi enable()");

        // Enables Wi-Fi at most once and records that, so disconnect() knows to switch it back
        // off.
        if (enableSuppressed) {
            if (!assertionsOff) assert (isEnabled());
            if (canEnableWifi()) {
                // enable wifi if needed
                logger.debug("enabling wifi");
                wifiPowerControl.enable(wifiManager);
                enableSuppressed = false;
                // If Wi-Fi isn't usable yet, this starts the window in which isConnected() is
                // true.
                if (!isScanning()) {
                    reEnableTime = Timestamp.obtain();
                }
            }
        } else {
            if (!assertionsOff) assert (isEnablingAllowed());
            logger.debug("wifi already enabled");
            // Once this adapter has enabled Wi-Fi, later calls re-assert the on state.
            wifiPowerControl.ensureEnabled(wifiManager);
        }
    }

    /**
     * return internal knowledge of whether the adapter is enabled
     *
     * @return true if the adapter is enabled, false otherwise.
     */
    @Override
        public synchronized boolean isScanning()
    {
        if (!isEnabled()) {
            logger.debug("isEnabled() called while closed");
            return false;
        }

        // Scan-always mode lets scans run with Wi-Fi off, so it counts as usable.
        return isScanAlwaysAvailable()
            || wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized boolean isConnected()
    {
        // Becomes false once WIFI_STATE_ENABLED arrives or reEnableTimeoutMillis has passed.
        return
            reEnableTime != null &&
            reEnableTime.elapsed() < reEnableTimeoutMillis;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void close()
    {
        logger.debug("wifi close()");

        if (!isEnabled()) {
            logger.debug("wifi adapter already closed");
            return;
        }

        logger.debug("closing Wi-Fi adapter");

        // Wi-Fi is turned off first, and only if this adapter turned it on. Then the lock and
        // receiver are released, and results are dropped so a later start() begins empty.
        disconnect();

        // release the wifi lock if we're holding it
        wifiLock.release();

        scanning = false;

        open = false;

        unregisterScanReceiver();

        scanResults.clear();
        hasFreshResults = false;
    }

    @Override
    public void disconnect()
    {
        if (logger.isDebugEnabled()) logger.debug("wifi disable");

        if (enableSuppressed) {
            // wifi is already disabled
            logger.debug("wifi already disabled");
        } else {
            if (!assertionsOff) assert (isEnabled());
            if (!assertionsOff) assert (isEnablingAllowed());

            logger.debug("disabling wifi and not scheduling re-enable");

            wifiPowerControl.disable(wifiManager);
            enableSuppressed = true;
            // Clearing this ends any isConnected() window.
            reEnableTime = null;
        }
    }

    /**
    * Gets the wifi adapter type.
    *
    * @return the wifi adapter type.
    */
    @Override
    public String getAdapterType()
    {
        return "androidNative:WifiAdapterImpl";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized boolean isSupported() {
        // When the connected override is set, it replaces the real association check.
        return isCreated() && (
            WpsConfig.isOverrideWifiConnected() ? WpsConfig.isWifiConnected() :
             null !=
                createConnectedEntry(
                    wifiManager.getConnectionInfo(),
                    System.currentTimeMillis(),
                    Timestamp.obtain()));
    }

    @Override
    public String toString()
    {
        return getAdapterType();
    }

    final AccessPointRecord createConnectedEntry(final WifiInfo connectedInfo,
                                                         final long millis,
                                                         final Timestamp timestamp)
    {
        // With the override set to not connected, no connected AP is reported even while
        // associated.
        if (WpsConfig.isOverrideWifiConnected() && !WpsConfig.isWifiConnected()) {
            return null;
        }

        if (isAssociated(connectedInfo)) {
            final MacAddress bssid = new MacAddress(connectedInfo.getBSSID());
            if (bssid.equals(invalidMac)) {
                // this is the "invalid MAC" placeholder
                return null;
            }

            return new AccessPointRecord(
                bssid,
                connectedInfo.getRssi(),
                millis,
                timestamp,
                internSsid(getSsidName(connectedInfo)));
        } else {
            return null;
        }
    }
}
