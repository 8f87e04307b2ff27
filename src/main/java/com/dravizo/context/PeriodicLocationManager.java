/*
 * Keeps a single periodic location request shared by all registered clients, running it at the
 * smallest positive period any client asks for and stopping it when none remain. Every change to
 * clients goes through refresh, which first re-checks tiling settings, then binds or unbinds the
 * accelerator according to foreground clients, then starts, retimes or stops the request. Results
 * come back through PeriodicCallback and are delivered on the scheduler, which also updates
 * lastLocation. It also performs one-off IP location lookups, forwards geofence calls and applies
 * the API key, where setting the key first cancels outstanding work.
 */
package com.dravizo.context;

import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.DurationFormatter;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.util.CollectionUtils;
import com.fenbetia.util.Filter;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.GeoFenceCallback;
import com.fenbetia.wps.LocationFix;
import com.fenbetia.wps.PeriodicLocationRequest;
import com.fenbetia.wps.TilingListener;
import com.fenbetia.wps.WPSGeoFence;
import com.fenbetia.wps.WPSPeriodicLocationCallback;
import com.fenbetia.wps.WPSReturnCode;
import com.fenbetia.wps.WpsAndroid;
import com.fenbetia.wps.WpsConfig;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class PeriodicLocationManager
{
    /**
     * Starts as an empty fix and is only replaced by non-null mapped fixes, so getLastLocation
     * never returns null.
     */
    volatile LocationFix lastLocation;
    /**
     * Current request period in seconds, or -1 (any value up to 0) while stopped; the tile
     * listener also reads it.
     */
    volatile int period;

    private final PeriodicLocationRequest locationServer;
    final IntentScheduler handler;

    /**
     * Most recent IP lookup, kept only so that cleanup can cancel it.
     */
    private DemographicsRequest ipRequest;
    private final RequestSender ipRequester;
    private final RequestCodec ipService;

    private final ConfigStore settings;
    final LocationMapper locationMapper;
    private final File cacheDir;
    /**
     * Last applied tiling sizes; null forces the next restartIfParamsChanged to reapply them.
     */
    private Pair tilingParams;
    private final AcceleratorClient xpsController;
    private final TilingListener tilingListener;
    /**
     * Each registered client mapped to its period; -1 entries still receive deliveries but do not
     * affect the request period.
     */
    final Map<LocationClient, Integer> clientPeriods;
    /**
     * Clients registered as foreground; while any exist, the accelerator stays bound.
     */
    private final Set<LocationClient> foregroundClients;

    final Logger log;

    private final UserIdManager keyProvider;

    private final WPSPeriodicLocationCallback periodicCallback;

    private static final LocationFix EMPTY_LOCATION = new LocationFix();

    private static final Filter positiveFilter = new PositivePeriodFilter();

    PeriodicLocationManager(IntentScheduler handler, ContextHolder platform, RequestCodec ipService,
                            ConfigStore settings, File cacheDir, LocationMapper locationMapper,
                            UserIdManager keyProvider)
    {
        periodicCallback = new PeriodicCallback(this);
        log = Logger.getLogger(PeriodicLocationManager.class);
        clientPeriods = new HashMap<>();
        foregroundClients = new HashSet<>();
        lastLocation = EMPTY_LOCATION;
        ipRequester = new RequestSender();
        this.handler = handler;
        locationServer = new PeriodicLocationRequest(platform.getContext());
        this.ipService = ipService;
        this.settings = settings;
        this.cacheDir = cacheDir;
        this.locationMapper = locationMapper;
        this.keyProvider = keyProvider;
        period = -1;
        tilingListener = new TileDownloadListener(this, platform,
                                                  platform.getContext());
        xpsController = new AcceleratorClient(platform.getContext(),
                                              getClass().getSimpleName());

        // Runs last because loading a key calls cleanup, which needs the location server and
        // accelerator client already built.
        configureServer();
        loadStoredKey();
    }

    private static Collection filterActivePeriods(Iterable iterable)
    {
        return CollectionUtils.toList(CollectionUtils.filtered(iterable, positiveFilter));
    }

    /**
     * Package-level entry so that IpLocationTask can reach the private response handler.
     */
    void handleIpResponseBridge(byte[] bytes, int httpStatus, CompletableTask onResult)
    {
        handleIpResponse(bytes, httpStatus, onResult);
    }

    private void applyPeriod(Collection periods)
    {
        // For example, periods 30 and 1 give 1, so a one-shot client forces the fastest rate while
        // it is registered.
        int min = (Integer) Collections.min(periods);

        if (min == period)
        {
            if (log.isDebugEnabled())
                log.debug("xps period is unchanged at %s", DurationFormatter.formatSeconds(Integer.valueOf(period)));
            return;
        }

        if (log.isDebugEnabled())
        {
            if (period <= 0)
                log.debug("starting xps with period %s",
                        DurationFormatter.formatSeconds(Integer.valueOf(min)));
            else
                log.debug("changing running xps to period %s from %s",
                        DurationFormatter.formatSeconds(Integer.valueOf(min)),
                        DurationFormatter.formatSeconds(Integer.valueOf(period)));
        }

        period = min;
        // Used both to start the request and to change its period.
        locationServer.startPeriodic(null, min, 50, periodicCallback);
    }

    private void handleIpResponse(byte[] bytes, int httpStatus, CompletableTask callback)
    {
        log.debug("handling IPRS");

        // status codes passed on: 1000 unauthorized, 1001 server unavailable, 1002 no location
        if (httpStatus == 401)
        {
            log.error("the key is unauthorized");
            callback.setStatus(1000);
            return;
        }

        if (httpStatus != 200)
        {
            if (log.isWarnEnabled())
                log.warn("server is unavailable: " + httpStatus);
            callback.setStatus(1001);
            return;
        }

        // A null parse result is reported as no location rather than as a server failure.
        CachedLocation cachedLocation = ipService.parseLocation(bytes);
        if (cachedLocation == null)
        {
            log.warn("location cannot be determined");
            callback.setStatus(1002);
            return;
        }

        if (log.isDebugEnabled())
            log.debug("received IP RS: " + cachedLocation);

        android.location.Location result = LocationConverter.fromIpLocation(cachedLocation);

        callback.setResult(result);
    }

    private String normalizeKey(String key)
    {
        return key;
    }

    private void cleanup()
    {
        if (ipRequest != null)
            ipRequest.cancel();
        locationServer.abortAll();
        xpsController.unbind();
    }

    private void loadStoredKey()
    {
        String key = settings.getKey();
        // An empty stored key is skipped, so construction then does no cleanup.
        if (key.length() > 0)
            setKey(key);
    }

    private void refresh()
    {
        // Must run first: a tiling change stops the request, and the rest of refresh restarts it.
        restartIfParamsChanged();

        updateForegroundState();

        // Only positive periods count, so clients that all have -1 stop the request.
        Collection periods = filterActivePeriods(clientPeriods.values());

        if (periods.isEmpty())
            stopXps();
        else
            applyPeriod(periods);
    }

    private void updateForegroundState()
    {
        if (log.isDebugEnabled())
            log.debug("number of foreground clients: " + foregroundClients.size());

        if (foregroundClients.isEmpty())
            xpsController.unbind();
        else
            xpsController.bind();
    }

    private void stopXps()
    {
        // A period of -1 is the stopped marker, so repeated stops do nothing.
        if (period <= 0)
        {
            log.debug("stop requested when not started");
            return;
        }

        if (log.isDebugEnabled())
            log.debug("stopping xps when period was %s",
                    DurationFormatter.formatSeconds(Integer.valueOf(period)));

        period = -1;

        locationServer.abortAll();

        // Clearing the tiling parameters here makes the next refresh request tiling again before
        // restarting.
        resetTiling();
    }

    private void resetTiling()
    {
        locationServer.requestTiling(null, 0L, 0L, tilingListener);
        tilingParams = null;
    }

    WPSGeoFence.Handle addGeoFence(WPSGeoFence fence, GeoFenceCallback callback)
    {
        return locationServer.addGeoFence(fence, callback);
    }

    WPSReturnCode removeGeoFence(WPSGeoFence.Handle handle)
    {
        return locationServer.removeGeoFence(handle);
    }

    void restartIfParamsChanged()
    {
        Pair params = Pair.of(ConfigDefaults.getXpsTilingSessionSize(settings.getConfig()),
                ConfigDefaults.getXpsTilingTotalSize(settings.getConfig()));

        // The parameters also differ when tilingParams is null, as after stopXps, so a stopped
        // request always re-requests tiling on restart.
        if (!params.equals(tilingParams))
        {
            log.debug("tiling parameters changed");
            stopXps();
            // Assigned after stopXps because stopXps clears it; the inner refresh then sees equal
            // parameters, so the recursion ends after one level.
            tilingParams = params;
            locationServer.requestTiling(cacheDir.getAbsolutePath(),
                    (Integer) tilingParams.first,
                    (Integer) tilingParams.second, tilingListener);
            // This inner refresh restarts the request; when it was called from refresh, the outer
            // call's applyPeriod then finds the period unchanged.
            refresh();
        }
    }

    void addClient(LocationClient callback)
    {
        // A plain client is a background one-shot request.
        addOneShotClient(callback, false);
    }

    void addClientWithPeriod(LocationClient callback, int period)
    {
        registerClient(callback, period, false);
    }

    void addOneShotClient(LocationClient callback, boolean isForeground)
    {
        registerClient(new OneShotLocationClient(this, callback), 1, isForeground);
    }

    void registerClient(LocationClient client, int period, boolean isForeground)
    {
        // Accepts positive periods and -1; for example, 0 or -5 are dropped without registering.
        if (period <= 0 && period != -1)
            return;

        // Re-registering a client replaces its period and foreground state.
        clientPeriods.put(client, period);

        if (isForeground)
            foregroundClients.add(client);
        else
            foregroundClients.remove(client);

        if (log.isDebugEnabled())
            log.debug("%s client connecting with period %s",
                    isForeground ? "foreground" : "background",
                    DurationFormatter.formatSeconds(Integer.valueOf(period)));

        refresh();
    }

    void requestIpLocation(CompletableTask callback)
    {
        byte[] body = ipService.encodeHeader(settings.getKey(), keyProvider.buildIdentity());

        // IpLocationCallback posts response handling to the scheduler; only the latest request is
        // kept for cancellation.
        ipRequest = ipRequester.postAsync(body, "ip", true, ipService.getVersion(),
                                          new IpLocationCallback(this, callback));
    }

    void setKey(String key)
    {
        // Cancels the pending IP lookup, aborts location requests and unbinds the accelerator
        // before switching keys.
        cleanup();
        try
        {
            locationServer.setApiKey(normalizeKey(key));
        }
        catch (IllegalArgumentException e)
        {
            log.warn("ignoring unauthorized key error since it will fail later", e);
        }
    }

    LocationFix getLastLocation()
    {
        return lastLocation;
    }

    void removeClient(LocationClient client)
    {
        // A null period means the client was not registered, which also makes a second removal
        // harmless.
        Integer period = (Integer) clientPeriods.remove(client);

        if (period == null)
        {
            log.debug("client requested disconnect when not connected");
            return;
        }

        foregroundClients.remove(client);

        if (log.isDebugEnabled())
            log.debug("client disconnecting when its period was %s",
                    DurationFormatter.formatDuration(period));

        refresh();
    }

    void configureServer()
    {
        // In mock mode the server URL is not applied, and null is passed instead.
        if (WpsConfig.isMockLocationEnabled())
        {
            log.warn("location server: disabled (mock location mode)");

            WpsAndroid.logMessage(null);
            return;
        }

        String serverUrl = ConfigDefaults.getLocationServerUrl(settings.getConfig());
        // A missing or empty configured URL leaves logMessage uncalled.
        if (serverUrl != null && serverUrl.length() > 0)
        {
            if (log.isDebugEnabled())
                log.debug("location server: " + serverUrl);

            WpsAndroid.logMessage(serverUrl);
        }
    }
}
