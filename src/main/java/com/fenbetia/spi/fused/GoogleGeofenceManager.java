/*
 * Maintains geofences with the Google geofencing service and forwards their transitions to a
 * GeofenceListener. Adds and removals are queued in pendingGeofences and pendingRemovals and sent
 * by flushPending. flushPending does nothing until onConnected sets the connected flag, so changes
 * made before or during a lost connection are sent once it returns. Transitions arrive as a local
 * broadcast and are turned into request ids, a transition code of 1 or 2 and a LocationFix, which
 * are passed to the current listener. Queue methods and connection callbacks synchronize on this
 * object, while the listener field is volatile and set without locking.
 */
package com.fenbetia.spi.fused;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.Builder;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.LocationServices;
import com.fenbetia.spi.AndroidReceiver;
import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.geofence.GeofenceListener;
import com.fenbetia.spi.geofence.GeofenceManager;
import com.fenbetia.spi.geofence.GeofenceMessages;
import com.fenbetia.spi.geofence.GeofenceRegion;
import com.fenbetia.spi.platform.LocationConverter;
import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.report.ReportJson;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.util.CollectionUtils;
import com.fenbetia.wps.LocationFix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoogleGeofenceManager extends GeofenceManager implements
    ConnectionCallbacks,
    OnConnectionFailedListener
{
    private final BroadcastReceiver geofenceReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context,
                              final Intent intent)
        {
            // Extract what kind of geofence transition has occurred
            final GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            // Events with no error and no positive transition are dropped.
            if (geofencingEvent == null
                || (!geofencingEvent.hasError() && geofencingEvent.getGeofenceTransition() <= 0)) {
                return;
            }

            // Error events are logged with their status code string and never reach the listener.
            if (geofencingEvent.hasError()) {
                if (logger.isErrorEnabled()) {
                    logger.error("geofence error: %s",
                        GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode()));
                }
            } else {
                // These are the ids registered with the service after truncateWith was applied in
                // toGoogleGeofence, so they may differ from the requestId the caller passed.
                final List requestIds = extractRequestIds(geofencingEvent.getTriggeringGeofences());
                // Service EXIT becomes 2, and every other transition becomes 1.
                final int transitionType = toGeofenceTransition(geofencingEvent.getGeofenceTransition());
                final LocationFix triggerLocation = LocationConverter.fromLocation(
                    geofencingEvent.getTriggeringLocation(), Timestamp.obtain());

                if (logger.isDebugEnabled()) {
                    logger.debug("geofences triggered (%d) with location %s: %s", transitionType,
                        triggerLocation, requestIds);
                }

                if (Diagnostics.isEnabled()) {
                    Diagnostics.record(ReportJson.fixRequestReport(triggerLocation, "triggering"));
                    for (final Iterator iterator = requestIds.iterator(); iterator.hasNext();) {
                        final String requestId = (String) iterator.next();
                        Diagnostics.record(GeofenceMessages.createTransitionMessage("google",
                            requestId, transitionType, triggerLocation.getTime(), null));
                    }
                }

                // Send the transition type, triggering location and
                // triggering geofence ids to the listener.
                final GeofenceListener currentListener = listener;
                // The volatile field is read once, so the null check and the call see the same
                // listener even if setListener runs at the same time.
                if (currentListener != null) {
                    currentListener.onGeofencesTriggered(triggerLocation,
                        requestIds, transitionType);
                }
            }
        }
    };

    private final Context context;

    private final PendingIntent pendingIntent;

    private final GoogleApiClient client;

    private final GeofencingApi geofencingApi;

    private boolean connected;

    /**
     * Geofences waiting to be sent, keyed by requestId, so adding the same id twice before a flush
     * sends only the latest region.
     */
    private final Map pendingGeofences;

    /**
     * Request ids waiting to be removed; addGeofence and removeGeofence keep an id from being in
     * both this set and pendingGeofences at once.
     */
    private final Set pendingRemovals;

    /**
     * When set, flushPending removes every geofence registered with pendingIntent before sending
     * the pending adds.
     */
    private boolean removeAllPending;

    volatile GeofenceListener listener;

    final Logger logger = Logger.getLogger(getClass());

    public GoogleGeofenceManager(final ContextSource contextSource)
    {
        context = ((ContextHolder) contextSource).getContext();

        pendingIntent = AndroidReceiver.createPendingIntent(context, 3);

        LocalBroadcastManager.getInstance(context).registerReceiver(geofenceReceiver,
            new IntentFilter("com.fenbetia.spi.GEOFENCE_TRANSITION"));

        geofencingApi = LocationServices.GeofencingApi;

        client = new Builder(context).addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();

        pendingGeofences = new HashMap();
        pendingRemovals = new HashSet();

        logger.debug("connecting to Google services");
        client.connect();
    }

    // Region transition type 2 maps to exit; anything else is treated as enter.
    private static int toTransitionTypes(final int transitionType)
    {
        switch (transitionType) {
        case 2:
            return Geofence.GEOFENCE_TRANSITION_EXIT;

        case 1:
        default:
            return Geofence.GEOFENCE_TRANSITION_ENTER;
        }
    }

    /**
     * Builds a request for a single geofence. With the ENTER initial trigger, the service reports
     * an enter right away if the device is already inside when the geofence is added.
     */
    private static GeofencingRequest toGeofencingRequest(final GeofenceRegion geofence)
    {
        final GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // Always request an initial enter trigger.
        builder.setInitialTrigger(Geofence.GEOFENCE_TRANSITION_ENTER);

        builder.addGeofences(Collections.singletonList(toGoogleGeofence(geofence)));
        return builder.build();
    }

    /**
     * Returns the ids in the same order as the triggering geofences.
     */
    private static List extractRequestIds(final List geofences)
    {
        final List requestIds = new ArrayList(geofences.size());
        for (final Iterator iterator = geofences.iterator(); iterator.hasNext();) {
            requestIds.add(((Geofence) iterator.next()).getRequestId());
        }
        return requestIds;
    }

    /**
     * Inverse of toTransitionTypes for the two supported codes: EXIT gives 2, ENTER gives 1, and
     * any other transition also gives 1.
     */
    private static int toGeofenceTransition(final int geofenceTransition)
    {
        switch (geofenceTransition) {
        case Geofence.GEOFENCE_TRANSITION_EXIT:
            return 2;

        case Geofence.GEOFENCE_TRANSITION_ENTER:
        default:
            return 1;
        }
    }

    /**
     * Builds a circular geofence that never expires. It unboxes latitude, longitude and radius, so
     * it needs a region built with the coordinate constructor. The id goes through the same
     * truncateWith call used for removal, so both refer to one geofence.
     */
    private static Geofence toGoogleGeofence(final GeofenceRegion geofence)
    {
        final Geofence.Builder builder = new Geofence.Builder();
        builder.setRequestId(CollectionUtils.truncateWith(geofence.requestId, 100, "..."))
            .setCircularRegion(geofence.latitude, geofence.longitude, geofence.radius)
            .setTransitionTypes(toTransitionTypes(geofence.transitionType))
            .setExpirationDuration(Geofence.NEVER_EXPIRE);
        return builder.build();
    }

    /**
     * Sends queued work in a fixed order: the remove-all first, then each pending add, then each
     * pending removal, and clears both queues afterwards.
     */
    private synchronized void flushPending()
    {
        // While disconnected everything stays queued; onConnected calls this again.
        if (!connected) {
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("updating geofences: %d to add, %d to remove, remove all: %s",
                pendingGeofences.size(), pendingRemovals.size(), removeAllPending);
        }

        if (removeAllPending) {
            geofencingApi.removeGeofences(client, pendingIntent);
            // Removals queued before a remove-all are covered by it, so the set is dropped;
            // pending adds are still sent after it.
            pendingRemovals.clear();
            removeAllPending = false;
        }
        for (final Iterator iterator = pendingGeofences.values().iterator(); iterator.hasNext();) {
            final GeofenceRegion geofence = (GeofenceRegion) iterator.next();
            geofencingApi.addGeofences(client, toGeofencingRequest(geofence), pendingIntent);
        }
        for (final Iterator iterator = pendingRemovals.iterator(); iterator.hasNext();) {
            final String requestId = (String) iterator.next();
            geofencingApi.removeGeofences(client,
                Collections.singletonList(CollectionUtils.truncateWith(requestId, 100, "...")));
        }

        pendingGeofences.clear();
        pendingRemovals.clear();
    }

    @Override
    protected GeofenceManager newInstance(final ContextSource contextSource,
                                          final String provider)
    {
        return new GoogleGeofenceManager(contextSource);
    }

    @Override
    public synchronized void addGeofence(final GeofenceRegion geofence)
    {
        if (logger.isDebugEnabled()) {
            logger.debug("setting geofence: " + geofence);
        }

        if (Diagnostics.isEnabled()) {
            Diagnostics.record(GeofenceMessages.createRegionMessage("google",
                geofence));
        }
        // Re-adding an id cancels a queued removal of it and replaces any earlier pending region
        // with the same id.
        pendingGeofences.put(geofence.requestId, geofence);
        pendingRemovals.remove(geofence.requestId);
        flushPending();
    }

    @Override
    public void setListener(final GeofenceListener listener)
    {
        // Not synchronized; because the field is volatile, the receiver sees the new listener on
        // its next broadcast.
        this.listener = listener;
    }

    @Override
    public synchronized void removeGeofence(final String requestId)
    {
        if (logger.isDebugEnabled()) {
            logger.debug("removing geofence: {%s}", requestId);
        }

        if (Diagnostics.isEnabled()) {
            Diagnostics.record(GeofenceMessages.createRemoveMessage("google", requestId));
        }
        // Removing an id drops any queued add for it, so an add followed by a remove before
        // connecting leaves only the removal.
        pendingGeofences.remove(requestId);
        pendingRemovals.add(requestId);
        flushPending();
    }

    @Override
    public synchronized void onConnected(final Bundle arg0)
    {
        connected = true;
        logger.debug("connected to Google services");
        // Sends everything queued while disconnected.
        flushPending();
    }

    @Override
    public synchronized void onConnectionFailed(final ConnectionResult result)
    {
        // Clears the flag so later changes stay queued until the next onConnected.
        connected = false;

        logger.error("failed to connect to Google services");
    }

    @Override
    public synchronized void onConnectionSuspended(final int cause)
    {
        connected = false;

        logger.warn("connection to Google services was suspended: " + cause);
    }
}
