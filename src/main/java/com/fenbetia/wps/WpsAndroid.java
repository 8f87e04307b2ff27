/*
 * Adapts the shared service base to Android by wrapping a Context, with static calls that reach
 * the transport, factory and tunables.
 */
package com.fenbetia.wps;

import android.content.Context;

import com.fenbetia.config.Tunables;
import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.http.Transport;

public class WpsAndroid extends AbstractWpsService {

    public WpsAndroid(Context context) {
        super(new ContextHolder(context));
    }

    /**
     * Sets the given string as the Transport server URL.
     */
    public static void logMessage(String msg) {
        Transport.setServerUrl(msg);
    }

    public static GeoFenceProperties createFactory() {
        return AbstractWpsService.createFactory();
    }

    /**
     * Returns the Tunables version string.
     */
    public static String abortLocationUpdates() {
        return Tunables.version;
    }
}
