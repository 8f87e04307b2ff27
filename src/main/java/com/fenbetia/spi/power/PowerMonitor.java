package com.fenbetia.spi.power;

import com.fenbetia.spi.ContextSource;
import com.fenbetia.util.Notifier;

/**
 * PowerMonitor is not a singleton
 */
public abstract class PowerMonitor extends Notifier {
    public enum PowerSource {
        EXTERNAL, BATTERY, UNKNOWN
    }

    public enum ScreenState {
        ON, OFF, UNKNOWN
    }

    public enum IdleMode {
        NONE, LIGHT, DEEP, UNKNOWN
    }

    /**
     * Alarm and monitor objects come from here; while this field is null, create() builds a
     * BroadcastPowerMonitor.
     */
    private static PowerMonitor instance;

    /**
     * Each call may return a separate monitor bound to the given context, which is why this class
     * is not a singleton.
     */
    public static PowerMonitor create(ContextSource contextSource) {
        if (instance == null) {
            return new BroadcastPowerMonitor(contextSource);
        }

        else {
            return instance.forContext(contextSource);
        }
    }

    abstract public PowerMonitor  forContext(ContextSource contextSource);

    /**
     * Starts listening to power status updates
     */
    public abstract void start();

    /**
     * Stops listening to power status updates
     */
    public abstract void stop();

    /**
     * @return a power source of this device.
     */
    public abstract PowerSource getPowerSource();
}
