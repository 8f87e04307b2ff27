/*
 * Abstract source of a device ID and roaming state. Its factory builds a telephony-backed source
 * unless a static override is set; if one is, that override's createFor produces the instance.
 */
package com.fenbetia.spi.telephony;

import com.fenbetia.spi.ContextSource;

public abstract class DeviceIdSource {
    /**
     * Shared instance that reports no device ID and no roaming.
     */
    public static final DeviceIdSource NULL_SOURCE = new UnavailableDeviceIdSource();

    /**
     * While this is null, create builds a TelephonyDeviceIdSource directly.
     */
    private static DeviceIdSource override = null;

    /**
     * The package-private constructor limits subclasses to this package.
     */
    DeviceIdSource() {
    }

    public static DeviceIdSource create(ContextSource contextSource) throws TelephonyException {
        DeviceIdSource override = DeviceIdSource.override;
        if (override == null) {
            TelephonyDeviceIdSource telephonySource = new TelephonyDeviceIdSource(contextSource);
            return telephonySource;
        }
        return override.createFor(contextSource);
    }

    protected abstract DeviceIdSource createFor(ContextSource contextSource) throws TelephonyException;

    public abstract String getDeviceId();

    public abstract boolean isRoaming();
}
