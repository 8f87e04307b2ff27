/*
 * Reads the device ID from Android's TelephonyManager once, in the constructor, and reads roaming
 * state live from the same manager on each call. Construction fails with RilUnavailableException
 * when the library named by "rild.libpath" is absent and either no phone service or no usable ID
 * was found. It fails with TelephonyException when the phone service is missing but the library
 * exists. A permission failure while reading the ID is remembered, so getDeviceId throws
 * SecurityException instead of returning null.
 */
package com.fenbetia.spi.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.SystemProperties;
import com.fenbetia.spi.report.Logger;

import java.io.File;

final class TelephonyDeviceIdSource extends DeviceIdSource {
    @Override
    protected DeviceIdSource createFor(ContextSource contextSource) throws TelephonyException {
        TelephonyDeviceIdSource telephonySource = new TelephonyDeviceIdSource(contextSource);
        return telephonySource;
    }

    @Override
    public String getDeviceId() {
        String value = deviceId;
        // A null ID while permission is still allowed means the ID was unreadable or rejected, and
        // null is returned; a null ID after a permission failure throws instead.
        if (value == null && !deviceIdAllowed) {
            throw new SecurityException("caller does not have permission to get device id");
        }
        return value;
    }

    @Override
    public boolean isRoaming() {
        return telephonyManager.isNetworkRoaming();
    }

    public String describe() {
        return "androidNative:TelephonyManagerImpl";
    }

    @Override
    public String toString() {
        return describe();
    }

    public TelephonyDeviceIdSource(ContextSource contextSource) throws TelephonyException {
        // The cast requires the ContextSource to be a ContextHolder; any other implementation
        // fails with ClassCastException.
        Context context = ((ContextHolder) contextSource).getContext();

        telephonyManager = (TelephonyManager) context.getSystemService("phone");
        if (telephonyManager == null) {
            // Separates a device with no radio library from one where only the phone service
            // lookup failed.
            if (!rildExists()) {
                throw new RilUnavailableException("rild does not exist");
            }
            throw new TelephonyException("phone not found");
        }

        // readDeviceId needs telephonyManager already assigned, and it may clear deviceIdAllowed
        // as a side effect.
        deviceId = readDeviceId();

        // A null ID alone does not fail construction; it fails only when the radio library is also
        // missing.
        if (deviceId == null && !rildExists()) {
            throw new RilUnavailableException("rild does not exist");
        }
    }

    private String readDeviceId() {
        assert telephonyManager != null;
        String id;
        try {
            id = telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            log.verbose("caller does not have permission to get device id", e);
            deviceIdAllowed = false;
            return null;
        } catch (Exception e) {
            log.verbose("failed to get device ID", e);
            return null;
        }

        if (id == null) {
            log.error("can't determine device ID");
            return null;
        }

        // IDs shorter than 8 characters are rejected: "1234567" gives null, while "12345678" is
        // kept.
        if (id.length() < 8) {
            log.error("invalid device ID: " + id);
            return null;
        }

        if (log.isDebugEnabled()) {
            log.debug("telephony device ID: " + id);
        }

        return id;
    }

    // Checks whether the radio interface layer library named by the system property is present
    private final boolean rildExists() {
        String libPath = null;
        try {
            libPath = SystemProperties.get("rild.libpath");
        } catch (Throwable e) {
            log.debug("can't get the ril:" + e);
        }
        // A null property, including one left null by a failed lookup, counts as no library.
        if (libPath == null) {
            return false;
        }

        File libFile = new File(libPath);
        try {
            // True only for an existing regular file; a directory or a missing path gives false.
            return libFile.isFile();
        } catch (SecurityException e) {
            log.debug("assume rild exists, no read access for non-empty path");
        }
        // Reached only when the file check is denied, so the library is assumed present.
        return true;
    }

    private final TelephonyManager telephonyManager;
    private final String deviceId;
    /**
     * Starts true and is cleared only by a SecurityException in readDeviceId.
     */
    private boolean deviceIdAllowed = true;
    private final Logger log = Logger.getLogger(TelephonyDeviceIdSource.class);
}
