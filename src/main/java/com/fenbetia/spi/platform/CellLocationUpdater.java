/*
 * Static helpers around cell location: a guarded request for one location update, reflective calls
 * that switch a TelephonyManager's location updates on or off, and predicates over integer cell
 * codes. Exceptions raised inside the try blocks are caught and logged rather than passed to the
 * caller. The enable and disable paths do nothing unless the caller holds the
 * CONTROL_LOCATION_UPDATES permission.
 */
package com.fenbetia.spi.platform;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

import com.fenbetia.spi.report.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CellLocationUpdater {
    public static void requestLocationUpdate() {
        try {
            CellLocation.requestLocationUpdate();
        } catch (NullPointerException e) {
            log.info("caught NPE in requestLocationUpdate - SIM card missing or no cell radio", e);
        } catch (Throwable e) {
            log.warn("couldn't request location update", e);
        }
    }

    public static void enableLocationUpdates(Context context, TelephonyManager tm) {
        // Any result other than 0 (PERMISSION_GRANTED) means the permission is missing, and the
        // method returns before any reflection.
        if (context.checkCallingOrSelfPermission("android.permission.CONTROL_LOCATION_UPDATES") != 0) {
            log.debug("not allowed to enable/disable location updates");
            return;
        }

        try {
            // The no-argument method is looked up by name on the manager's runtime class; if no
            // such public method exists, the failure lands in the Throwable catch.
            Method method = tm.getClass().getMethod("enableLocationUpdates", new Class[0]);
            if (!method.isAccessible()) {
                method.setAccessible(true);
            }
            method.invoke(tm, new Object[0]);
            log.debug("location updates enabled");
        } catch (InvocationTargetException e) {
            // Unwraps the InvocationTargetException so the log shows the exception thrown by the
            // target method itself.
            log.verbose("couldn't enable location updates", e.getTargetException());
        } catch (Throwable e) {
            log.verbose("couldn't enable location updates", e);
        }
    }

    /**
     * True for code 13 only.
     */
    public static boolean isSpecialCellCode(int code) {
        return 13 == code;
    }

    /**
     * True for codes 1 and 2 only.
     */
    public static boolean isSupportedCellType(int cellCode) {
        return (1 == cellCode) || (2 == cellCode);
    }

    /**
     * True for exactly 3, 8, 9, 10 and 15; every other code, including those accepted by
     * isSupportedCellType, gives false.
     */
    public static boolean isValidCellType(int cellCode) {
        return (3 == cellCode) || (15 == cellCode) || (9 == cellCode) ||
                (10 == cellCode) || (8 == cellCode);
    }

    /**
     * Mirrors enableLocationUpdates, but returns without logging when the permission is missing.
     */
    public static void disableLocationUpdates(Context context, TelephonyManager tm) {
        if (context.checkCallingOrSelfPermission("android.permission.CONTROL_LOCATION_UPDATES") != 0) {
            return;
        }

        try {
            Method method = tm.getClass().getMethod("disableLocationUpdates", new Class[0]);
            if (!method.isAccessible()) {
                method.setAccessible(true);
            }
            method.invoke(tm, new Object[0]);
        } catch (InvocationTargetException e) {
            log.verbose("couldn't disable location updates", e.getTargetException());
        } catch (Throwable e) {
            log.verbose("can't disable location updates", e);
        }
    }

    private static final Logger log = Logger.getLogger(CellLocationUpdater.class);
}
