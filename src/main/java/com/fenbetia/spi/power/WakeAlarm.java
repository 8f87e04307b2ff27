package com.fenbetia.spi.power;

import com.fenbetia.spi.ContextSource;
import com.fenbetia.util.Notifier;

/**
 * WakeAlarm is not a singleton
 */
public abstract class WakeAlarm extends Notifier {
    /**
     * AlarmListener is notified on UI thread of the Application,
     * which forbids to call long-running processing.
     */
    public interface AlarmListener {
        void onAlarm();
    }

    /**
     * While this is null, create() builds a WakeAlarmImpl.
     */
    private static WakeAlarm instance;

    /**
     * Every call may return a new alarm; the name keeps alarms apart.
     */
    public static WakeAlarm create(ContextSource contextSource, String name) {
        if (instance == null) {
            return new WakeAlarmImpl(contextSource, name);
        }

        else {
            return instance.forContextAndTag(contextSource, name);
        }
    }

    abstract public WakeAlarm forContextAndTag(ContextSource contextSource, String name);

    /** Acquire the wake lock */
    public abstract void acquire();

    /**
     * The listener runs on the UI thread, so it must return quickly.
     */
    public abstract void setListener(WakeAlarm.AlarmListener listener);

    /** Sets an alarm to run in the specified number of milliseconds */
    public abstract boolean scheduleAlarm(long delayMillis);

    /** Release the wake lock */
    public abstract void release();

    /** Destroy this object. The object is unusable once this method has been called */
    public abstract void destroy();
}
