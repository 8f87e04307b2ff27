/*
 * Supplies activity readings from the Google activity recognition service. The constructor
 * registers a local broadcast receiver and starts connecting a GoogleApiClient. Each incoming
 * result becomes PercentReading values, which are stored, optionally recorded to diagnostics and
 * announced through notifyListener. The requested period is kept in a field, with -1 meaning
 * stopped, and updateTracking sends it to the service only while connected, so a start made before
 * the connection completes is applied by onConnected. All state changes go through methods
 * synchronized on this object.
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
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionApi;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.fenbetia.spi.AndroidReceiver;
import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.DurationFormatter;
import com.fenbetia.spi.activity.ActivityProvider;
import com.fenbetia.spi.activity.PercentReading;
import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.report.ReportJson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Provides information about the user's current activity based on information
 * gathered from Google services.
 */
public class GoogleActivityTracker extends ActivityProvider implements
    ConnectionCallbacks,
    OnConnectionFailedListener
{
    private final ActivityRecognitionApi activityApi;

    private final GoogleApiClient client;

    private final PendingIntent pendingIntent;

    /**
     * Receives results on the local broadcast action registered in the constructor and hands the
     * extracted result to onActivityResult.
     */
    private final BroadcastReceiver activityReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context,
                              final Intent intent)
        {
            onActivityResult(ActivityRecognitionResult.extractResult(intent));
        }
    };

    private final Logger logger = Logger.getLogger(getClass());

    private final Context context;

    private boolean connected;

    /**
     * Update interval passed to requestActivityUpdates; -1 means not tracking, and any value of
     * zero or more counts as active.
     */
    private long period = -1;

    private PercentReading currentActivity;

    /**
     * Replaced with a fresh list on each result rather than modified, so a list returned earlier
     * by getReadings keeps the readings it had.
     */
    @NotNull
    private List activities;

    public GoogleActivityTracker(final ContextSource contextSource)
    {
        context = ((ContextHolder) contextSource).getContext();

        currentActivity = null;
        activities = new ArrayList();

        pendingIntent = AndroidReceiver.createPendingIntent(context, 1);

        LocalBroadcastManager.getInstance(context).registerReceiver(activityReceiver,
            new IntentFilter("com.fenbetia.spi.ACTIVITY"));

        activityApi = ActivityRecognition.ActivityRecognitionApi;

        client = new Builder(context).addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this).addApi(ActivityRecognition.API).build();

        logger.debug("connecting to Google services");
        // Connecting is asynchronous; until onConnected runs, connected stays false and
        // updateTracking does nothing.
        client.connect();
    }

    private static PercentReading toActivityInfo(final DetectedActivity result)
    {
        return new PercentReading(activityName(result.getType()), result.getConfidence());
    }

    /**
     * Maps the listed DetectedActivity constants to labels; any other type, such as
     * DetectedActivity.UNKNOWN, falls through to "UNKNOWN".
     */
    private static String activityName(final int activityType)
    {
        switch (activityType) {
        case DetectedActivity.IN_VEHICLE:
            return "IN_VEHICLE";

        case DetectedActivity.ON_BICYCLE:
            return "ON_BICYCLE";

        case DetectedActivity.ON_FOOT:
            return "ON_FOOT";

        case DetectedActivity.STILL:
            return "STILL";

        case DetectedActivity.TILTING:
            return "TILTING";

        case DetectedActivity.WALKING:
            return "WALKING";

        case DetectedActivity.RUNNING:
            return "RUNNING";

        default:
        }
        return "UNKNOWN";
    }

    private static List toActivityInfoList(final List result)
    {
        final List activities = new ArrayList();

        for (final Iterator it = result.iterator(); it.hasNext();) {
            activities.add(toActivityInfo((DetectedActivity) it.next()));
        }

        return activities;
    }

    /**
     * Sets both the most probable activity and the full list before notifying, so listeners that
     * read getReadings see the new data.
     */
    private synchronized void onActivityResult(final ActivityRecognitionResult result)
    {
        currentActivity = toActivityInfo(result.getMostProbableActivity());
        activities = toActivityInfoList(result.getProbableActivities());

        if (Diagnostics.isEnabled()) {
            Diagnostics.record(ReportJson.activityReport(currentActivity, activities,
                result.getTime(), "google"));
        }

        logger.debug("new activity: %s at %d%%", currentActivity.label, currentActivity.percent);

        notifyListener();
    }

    private synchronized void updateTracking()
    {
        // Without a connection the period is only stored; onConnected calls this method again to
        // send it.
        if (!connected) {
            return;
        }

        try {
            if (isActive()) {
                activityApi.requestActivityUpdates(client, period, pendingIntent);
            } else {
                activityApi.removeActivityUpdates(client, pendingIntent);
            }
        } catch (final SecurityException e) {
            logger.warn("activity recognition request failed", e);
        }
    }

    @Override
    protected ActivityProvider createProvider(final ContextSource contextSource,
                                              final String provider)
    {
        return new GoogleActivityTracker(contextSource);
    }

    /**
     * Stops tracking first, while the client may still be connected, then unregisters the receiver
     * and disconnects the client.
     */
    @Override
    public void reset()
    {
        stop();

        LocalBroadcastManager.getInstance(context).unregisterReceiver(activityReceiver);

        logger.debug("disconnecting from Google services");
        client.disconnect();
    }

    @Override
    public synchronized void start(final long period)
    {
        // Calling start again with the current period does nothing; a different period, for
        // example 5000 after 10000, requests updates again at the new interval.
        if (this.period == period) {
            return;
        }

        if (Diagnostics.isEnabled()) {
            Diagnostics.record(ReportJson.activityRecognitionRequestReport(true, "google", period,
                null));
        }

        logger.debug("starting tracking with period: %s", DurationFormatter.formatDuration(period));

        this.period = period;

        updateTracking();
    }

    @Override
    public synchronized boolean isActive()
    {
        return 0 <= period;
    }

    @Override
    public synchronized List getReadings()
    {
        return activities;
    }

    @Override
    public synchronized void stop()
    {
        // Already stopped: no diagnostic record and no service call.
        if (-1 == period) {
            return;
        }

        if (Diagnostics.isEnabled()) {
            Diagnostics.record(ReportJson.activityRecognitionRequestReport(false, "google", null, null));
        }

        logger.debug("stopping tracking");

        period = -1;

        updateTracking();
    }

    @Override
    public synchronized void onConnected(final Bundle arg0)
    {
        // Applies whatever period was set while disconnected.
        connected = true;

        logger.debug("connected to Google services");

        updateTracking();
    }

    @Override
    public synchronized void onConnectionFailed(final ConnectionResult result)
    {
        // Failure and suspension only clear the flag; the stored period is kept and is sent again
        // if onConnected runs later.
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
