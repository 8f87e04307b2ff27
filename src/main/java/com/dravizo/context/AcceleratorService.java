/*
 * Tracks which clients want the service in the foreground or kept running, and sets the service
 * state to match. The static helpers build start intents whose client id carries the caller's
 * process id; onStartCommand adds that id to, or removes it from, one of two client sets, then
 * updateState reconciles. The service is in the foreground while any foreground client remains and
 * stays running while any client of either kind remains. Background requests are sent only before
 * Android O, and foreground requests are sent only from O onward. The two stopwatches act as
 * "currently in this state" flags and supply the durations reported to diagnostics.
 */
package com.dravizo.context;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.fenbetia.spi.DurationFormatter;
import com.fenbetia.spi.Stopwatch;
import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.EventBuilder;
import com.fenbetia.spi.report.Logger;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Keeps Accelerator running in the foreground or background while clients request it.
 */
public class AcceleratorService extends Service {

    /**
     * On O and later this returns without sending anything, so background clients can only be
     * registered on older releases.
     */
    private static void startServiceIfLegacy(final Context context,
                                             final String clientId,
                                             final String action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return;
        }
        context.startService(buildIntent(context, clientId, action));
    }

    /**
     * The pid prefix keeps ids apart across processes: pid 1234 with client "map" gives
     * "1234_map". The same client name in two processes therefore counts as two clients. A null
     * action leaves the intent without one, and onStartCommand then only reconciles state.
     */
    private static Intent buildIntent(final Context context,
                                      final String clientId,
                                      final String action) {
        final Intent intent = new Intent(context, AcceleratorService.class);
        if (action != null) {
            intent.setAction(action);
        }
        intent.putExtra("client_id", android.os.Process.myPid() + "_" + clientId);
        return intent;
    }

    /**
     * Requests Accelerator to run in the background. Only acts before Android O.
     */
    public static void startBackground(final Context context,
                                       final String clientId) {

        startServiceIfLegacy(context, clientId, "start_background");
    }

    /**
     * Stops requesting that Accelerator run in the background. Only acts before Android O.
     */
    public static void stopBackground(final Context context,
                                      final String clientId) {

        startServiceIfLegacy(context, clientId, "stop_background");
    }

    /**
     * Below P there is no permission check. From P onward the foreground service permission must
     * be granted to the caller or to this app.
     */
    private static boolean canStartForeground(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return true;
        }
        return PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission("android.permission.FOREGROUND_SERVICE");
    }

    /**
     * Below O this returns true without sending an intent, so foreground requests have no effect
     * there. It returns false only when the permission check fails on P or later.
     */
    private static boolean startWithAction(final Context context,
                                           final String clientId,
                                           final String action) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        if (!canStartForeground(context)) {
            return false;
        }
        context.startForegroundService(buildIntent(context, clientId, action));
        return true;
    }

    /**
     * Requests Accelerator to run in the foreground.
     * @return {@code false} if the foreground service permission is missing,
     *     {@code true} otherwise.
     */
    public static boolean startForeground(final Context context,
                                          final String clientId) {

        return startWithAction(context, clientId, "start_foreground");
    }

    /**
     * Stops requesting that Accelerator run in the foreground.
     */
    public static void stopForeground(final Context context,
                                      final String clientId) {

        // The result is ignored, so a stop request is silently not sent when the foreground
        // permission is missing.
        startWithAction(context, clientId, "stop_foreground");
    }

    /**
     * Any string other than "max", "high" or "default", including "low", maps to low importance. A
     * null string makes the switch throw NullPointerException.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static int importanceFor(final String importance) {
        switch (importance) {
            case "max":
                return NotificationManager.IMPORTANCE_MAX; // 5
            case "high":
                return NotificationManager.IMPORTANCE_HIGH; // 4
            case "default":
                return NotificationManager.IMPORTANCE_DEFAULT; // 3
            default:
                return NotificationManager.IMPORTANCE_LOW; // 2
        }
    }

    /**
     * Returns null when the notification service is unavailable. On O and later the channel is
     * registered on every call before the notification is built with that channel id. The channel
     * description is applied only when it is non-empty.
     */
    private Notification createNotification() {
        // Below O no channel is created and an empty Notification is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new Notification();
        }

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return null;
        }
        final String channelId = ConfigDefaults.getFgNotificationChannelId();
        final NotificationChannel notificationChannel = new NotificationChannel(
                channelId,
                ConfigDefaults.getFgNotificationChannelName(),
                importanceFor(ConfigDefaults.getFgNotificationChannelImportance())
        );
        final String description = ConfigDefaults.getFgNotificationChannelDescription();
        if (!description.isEmpty()) {
            notificationChannel.setDescription(description);
        }
        notificationManager.createNotificationChannel(notificationChannel);

        final Notification.Builder notificationBuilder = new Notification.Builder(this, channelId);
        return notificationBuilder.setStyle(new Notification.BigTextStyle().bigText(ConfigDefaults.getFgNotificationText()))
                .setSmallIcon(ConfigDefaults.getFgNotificationIcon())
                .setContentTitle(ConfigDefaults.getFgNotificationTitle())
                .build();
    }

    // region track service use
    private Stopwatch foregroundTimer;
    /**
     * A non-null foregroundTimer means the service is in the foreground. A non-null
     * backgroundTimer means the service counts as running. updateState sets and clears both.
     */
    private Stopwatch backgroundTimer;

    /**
     * Does nothing when diagnostics are off. A start event passes no previous stopwatch and so
     * reports only "active". A stop event adds the elapsed real time since the start and the share
     * of that time the device was awake. That share has one decimal and uses Locale.ROOT so the
     * decimal separator is always a point, e.g. "87.5%".
     */
    private static void logState(final String eventName, final boolean active, @Nullable final Stopwatch previousTime) {
        if (!Diagnostics.isEnabled()) {
            return;
        }
        final Stopwatch currentTime = Stopwatch.start();
        String durationString = null;
        String awakeString = null;
        if (previousTime != null) {
            durationString = DurationFormatter.formatDuration(currentTime.elapsedRealtimeSince(previousTime));
            awakeString = String.format(Locale.ROOT, "%.1f%%", previousTime.uptimeRatioPercent(currentTime));
        }
        Diagnostics.report(EventBuilder.event(
                eventName,
                EventBuilder.field("active", active),
                EventBuilder.optionalField("duration", durationString),
                EventBuilder.optionalField("awake", awakeString)
        ));
    }
    // endregion

    private final Logger logger = Logger.getLogger(getClass());

    /**
     * These are sets, so repeated start requests from the same client id count once, and a single
     * stop removes that client.
     */
    private final Set foregroundClients = new HashSet();

    private final Set backgroundClients = new HashSet();

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    @Nullable
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.debug("accelerator service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.debug("accelerator service destroyed");
    }

    @Override
    @SuppressWarnings("unchecked")
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (logger.isDebugEnabled()) {
            logger.debug("accelerator service called [%d fg, %d bg]",
                    foregroundClients.size(), backgroundClients.size());
        }

        // A null intent or an intent with no action changes no client set; the current sets are
        // simply re-applied.
        if (intent == null) {
            return updateState();
        }

        final String action = intent.getAction();
        if (action == null) {
            return updateState();
        }

        final String clientId = intent.getStringExtra("client_id");
        if (logger.isDebugEnabled()) {
            logger.debug("action: %s, client_id: %s", action, clientId);
        }
        if ("start_foreground".equals(action)) {
            foregroundClients.add(clientId);
        } else if ("stop_foreground".equals(action)) {
            foregroundClients.remove(clientId);
            // On O and later this request arrived through startForegroundService, so startForeground
            // must be called for it as well.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(ConfigDefaults.getFgNotificationId(), createNotification());
                // If the service was not already in the foreground, the startForeground just made
                // is undone at once. If it was, updateState leaves the foreground when the set
                // becomes empty.
                if (foregroundTimer == null) {
                    stopForeground(true);
                }
            }
        } else if ("start_background".equals(action)) {
            backgroundClients.add(clientId);
        } else if ("stop_background".equals(action)) {
            backgroundClients.remove(clientId);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("clients updated [%d fg, %d bg]",
                    foregroundClients.size(), backgroundClients.size());
        }
        return updateState();
    }

    /**
     * The foreground check runs first, so foreground mode is left before stopSelf is reached. For
     * example, with one foreground client and no background clients, both timers start. Removing
     * that client stops the foreground, then calls stopSelf. START_NOT_STICKY means the system
     * does not recreate the service on its own after killing it.
     */
    private int updateState() {
        if (foregroundClients.size() > 0) {
            if (foregroundTimer == null) {
                foregroundTimer = Stopwatch.start();
                logState("foregroundService", true, null);
                logger.debug("starting foreground");
                startForeground(ConfigDefaults.getFgNotificationId(), createNotification());
            }
        } else if (foregroundTimer != null) {
            logState("foregroundService", false, foregroundTimer);
            logger.debug("stopping foreground");
            stopForeground(true);
            foregroundTimer = null;
        }

        // Foreground clients count here as well, so a foreground client alone keeps the service
        // running.
        if (foregroundClients.size() + backgroundClients.size() > 0) {
            if (backgroundTimer == null) {
                backgroundTimer = Stopwatch.start();
                logState("backgroundService", true, null);
                logger.debug("starting background");
            }
        } else if (backgroundTimer != null) {
            logState("backgroundService", false, backgroundTimer);
            logger.debug("stopping background");
            stopSelf();
            backgroundTimer = null;
        }
        return START_NOT_STICKY;
    }
}
