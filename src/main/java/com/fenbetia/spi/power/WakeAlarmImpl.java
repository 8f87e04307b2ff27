/*
 * Pairs a partial wake lock with a one-shot exact alarm that fires after a given delay.
 * scheduleAlarm cancels any earlier alarm and, on its first call, registers a local receiver
 * filtered on the action tag plus name. It then sets an AlarmManager alarm whose PendingIntent
 * targets AlarmReceiver. AlarmReceiver relays the intent locally to that receiver, which acquires
 * the wake lock and then notifies the Notifier listeners and the AlarmListener. release lets the
 * device sleep again, and destroy unregisters the receiver, releases the lock and cancels the
 * pending alarm. Once wakeLock is null, acquire and release do nothing and scheduleAlarm returns
 * false.
 */
package com.fenbetia.spi.power;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.DurationFormatter;
import com.fenbetia.spi.report.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An object that acquires a wake lock and sets an alarm
 */

public class WakeAlarmImpl extends WakeAlarm {
    private final ContextHolder context;
    private final String tag;
    private final String name;
    /**
     * Volatile because it is written by the unsynchronized setListener and read on the broadcast
     * thread in AlarmTriggerReceiver.
     */
    volatile AlarmListener listener;
    /**
     * Created and registered lazily by the first scheduleAlarm, reused by later schedules, and
     * unregistered by destroy.
     */
    private BroadcastReceiver receiver;
    private AlarmManager alarmManager;
    /**
     * Kept so that the next scheduleAlarm or destroy can cancel the outstanding alarm.
     */
    private PendingIntent pendingIntent;
    /**
     * Null when permission was refused or after destroy, and that null disables acquire, release
     * and scheduling.
     */
    private PowerManager.WakeLock wakeLock;
    
    final Logger log = Logger.getLogger(getClass());

    /**
     * Creates a new instance and a wake lock
     * 
     * @param contextSource used to access system resources
     * @param name a name to differentiate this alarm
     */
    public WakeAlarmImpl(ContextSource contextSource, String name) {
        // The action is tag plus name, e.g. "DravizoWakeLock." + "scan" gives
        // "DravizoWakeLock.scan".
        this(contextSource, "DravizoWakeLock.", name);
    }
    
    public WakeAlarmImpl(ContextSource contextSource, String tag, String name) {
        this.context = (ContextHolder) contextSource;
        this.tag = tag;
        this.name = name;
        alarmManager = (AlarmManager) context.getContext().getSystemService(Context.ALARM_SERVICE);
        PowerManager powerManager = (PowerManager) context.getContext().
                getSystemService(Context.POWER_SERVICE);
        try {
            // The lock is tagged with the same string as the alarm action; for example, name scan
            // gives DravizoWakeLock.scan.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getAction());
            if (wakeLock != null) {
                // Without reference counting, one release frees the lock however many times
                // acquire ran. For example, two alarms that each acquire are undone by a single
                // release.
                wakeLock.setReferenceCounted(false);
            }
            log.debug("%s wake lock created", describe());
        }
        catch (SecurityException e) {
            log.warn(describe() + "no permission to create wake lock", e);
            wakeLock = null;
        }
    }
    
    synchronized private void cancelPendingAlarm() {
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            pendingIntent = null;
        }
    }
    
    private static final class AlarmTriggerReceiver extends BroadcastReceiver {
        final WakeAlarmImpl owner;
        
        AlarmTriggerReceiver(WakeAlarmImpl owner) {
            super();
            this.owner = owner;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (owner.log.isDebugEnabled()) {
                    owner.log.debug("%s received alarm at %s",
                                owner.describe(),
                                formatTime(System.currentTimeMillis()));
                }
                // The lock is taken before listeners run so the device stays awake while they
                // work. Failures are logged and swallowed so the finally block still notifies.
                owner.acquire();
            }
            catch (Throwable e) {
                owner.log.warn(owner.describe() + " exception in onReceive", e);
            }
            finally {
                // Runs even if acquire failed, so listeners hear of every delivered alarm.
                owner.notifyListener();

                // Read once into a local so that a concurrent setListener(null) cannot clear it
                // between the check and the call.
                final AlarmListener listener = owner.listener;
                if (listener != null) {
                    listener.onAlarm();
                }
            }
        }
    }

    private String getAction() {
        return tag + name;
    }
    
    final String describe() {
        return String.format("{%s}", name);
    }
    
    private LocalBroadcastManager getBroadcastManager() {
        return LocalBroadcastManager.getInstance(context.getContext());
    }
    
    @Override
    public WakeAlarm forContextAndTag(ContextSource contextSource, String name) {
        return new WakeAlarmImpl(contextSource, name);
    }

    @Override
    synchronized public void acquire() {
        if (wakeLock == null) {
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                // Attributes the wake lock to the holder's work source before acquiring it.
                wakeLock.setWorkSource(context.getWorkSource());
            }
            wakeLock.acquire();
            log.debug("%s wake lock acquired", describe());
        }
        catch (SecurityException e) {
            log.error("%s no permission to acquire wake lock", describe(), e);
            // A permission failure disables this alarm for good: later acquire and release return
            // early, and scheduleAlarm returns false.
            wakeLock = null;
        }
    }

    @Override
    public void setListener(AlarmListener listener) {
        this.listener = listener;
    }

    @Override
    synchronized public boolean scheduleAlarm(long delayMillis) {
        if (wakeLock == null) {
            return false;
        }
        // Keeps at most one outstanding alarm per instance, so rescheduling replaces the earlier
        // alarm.
        cancelPendingAlarm();
        final String action = getAction();
        if (receiver == null) {
            receiver = new AlarmTriggerReceiver(WakeAlarmImpl.this);
            // Filtering on this instance's action means alarms with different names each receive
            // only their own relay from AlarmReceiver.
            getBroadcastManager().registerReceiver(receiver, new IntentFilter(action));
        }
        final Intent intent = new Intent(context.getContext(), AlarmReceiver.class);
        intent.setAction(action);
        // With request code 0 and the same component and action, alarms of the same name resolve
        // to an equal PendingIntent, so cancelling one cancels the other.
        pendingIntent = PendingIntent.getBroadcast(context.getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // The elapsed-realtime clock ignores wall-clock changes and counts time asleep. For
        // example, at 1,000,000 ms with a delay of 30000, the alarm fires at 1,030,000.
        final long when = SystemClock.elapsedRealtime() + delayMillis;
        // From API 19, AlarmManager.set may deliver late, so setExact is used to keep the
        // requested time.
        if (Build.VERSION.SDK_INT >= 19) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, pendingIntent);
        }
        else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, pendingIntent);
        }
        if (log.isDebugEnabled()) {
            log.debug("set alarm to happen in %s (at %s): %s",
                    DurationFormatter.formatDuration(delayMillis),
                    formatTime(System.currentTimeMillis() + delayMillis),
                    describe());
        }
        return true;
    }

     static String formatTime(long time) {
        // Uses a 12-hour clock with no AM/PM marker, in the default time zone, and appears only in
        // debug lines.
        return new SimpleDateFormat("MM-dd hh:mm:ss.SSS").format(new Date(time));
    }

    /**
     * Releases the wake lock, so that the device may go to sleep
     */
    @Override
    synchronized public void release() {
        if (wakeLock == null) {
            return;
        }

        try {
            // Because the lock is not reference counted, this single call frees it fully.
            wakeLock.release();
            log.debug("%s wake lock released", describe());
        }
        catch (SecurityException e) {
            log.error("%s no permission to release wake lock", describe(), e);
            wakeLock = null;
        }
    }

    /**
     * Destroys the wake lock. The wake lock is unusable once this method has been called.
     */
    @Override
    synchronized public void destroy() {
        // Unregistering first stops further alarm deliveries before the lock is released and the
        // alarm cancelled.
        if (receiver != null) {
            getBroadcastManager().unregisterReceiver(receiver);
            receiver = null;
        }
        release();
        cancelPendingAlarm();
        // From here on, acquire and release return early and scheduleAlarm returns false.
        wakeLock = null;
        if (log.isDebugEnabled()) {
            log.debug("%s wake lock destroyed", describe());
        }
    }

}
