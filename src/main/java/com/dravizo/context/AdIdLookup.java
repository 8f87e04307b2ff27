/*
 * Reads the Google Play services advertising ID through reflection, so the library is needed only
 * at run time. The first call resolves three Method handles under the class lock, and later calls
 * reuse them. The result is null when the client classes are absent, when limit-ad-tracking is on,
 * when the ID is null or empty, or when any call fails.
 */
package com.dravizo.context;

import android.content.Context;

import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.report.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Loads AdvertisingId using the reflection
 */
abstract class AdIdLookup {
    private static final Logger log = Logger.getLogger(AdIdLookup.class);

    /**
     * get AdvertisingId or null
     *
     * @param contextHolder to get the Context
     * @return AdvertisingId or null
     */
    static synchronized String getAdvertisingId(ContextHolder contextHolder) {
        // The flag is set even when loading failed, so a failed load is not retried and every
        // later call returns null. The synchronized method keeps loading to one pass across
        // threads.
        if (!initialized) {
            loadClient();
            initialized = true;
        }

        if (isClientLoaded()) {
            return fetchAdId(contextHolder);
        }
        return null;
    }

    /**
     * Set only by loadClient; all three must be non-null for isClientLoaded to report the client
     * as usable.
     */
    private static Method advertisingIdInfoMethod;
    private static Method limitAdTrackingMethod;
    private static Method advertisingIdMethod;
    private static boolean initialized = false;

    private static void loadClient() {
        try {
            log.debug("loading Google Ad Id client");
            Class<?> advertisingIdClientClass =
                    Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Class<?> infoClass =
                    Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
            advertisingIdInfoMethod = advertisingIdClientClass
                    .getMethod("getAdvertisingIdInfo", Context.class);
            limitAdTrackingMethod = infoClass.getMethod("isLimitAdTrackingEnabled");
            advertisingIdMethod = infoClass.getMethod("getId");
        } catch (Throwable t) {
            // Catching Throwable covers a missing class or method, which leaves some handles null
            // and so disables lookups.
            log.error("error loading Google Ad Id client", t);
        }
    }

    private static String fetchAdId(ContextHolder contextHolder) {
        if (!isClientLoaded())
            return null;

        try {
            log.debug("retrieving advertising id info");
            // getAdvertisingIdInfo is static, hence the null target.
            Object advertisingIdInfo = advertisingIdInfoMethod.invoke(null, contextHolder.getContext());
            Boolean limitAdTracking = (Boolean) limitAdTrackingMethod.invoke(advertisingIdInfo);
            // A null result would fail on unboxing; the Throwable catch then turns that into a
            // null return.
            if (limitAdTracking) {
                log.debug("ad tracking is limited");
                return null;
            }

            String adId = (String) advertisingIdMethod.invoke(advertisingIdInfo);
            if (log.isDebugEnabled()) {
                log.debug("retrieved ad id: " + adId);
            }
            // An empty ID is treated the same as no ID.
            if (adId != null && adId.length() > 0) {
                return adId;
            }
        } catch (InvocationTargetException e) {
            // Logs the exception thrown inside the client rather than the reflection wrapper
            // around it.
            Throwable t = e.getCause();
            log.error("error calling Google Ad Id client", t);
        } catch (Throwable t) {
            log.error("error calling Google Ad Id client", t);
        }
        return null;
    }

    private static boolean isClientLoaded() {
        return advertisingIdInfoMethod != null && limitAdTrackingMethod != null && advertisingIdMethod != null;
    }

}
