/*
 * Stateless fallback source: no device ID, never roaming, and createFor returns this same
 * instance.
 */
package com.fenbetia.spi.telephony;

import com.fenbetia.spi.ContextSource;

final class UnavailableDeviceIdSource extends DeviceIdSource {
    @Override
    protected DeviceIdSource createFor(ContextSource contextSource) {
        return this;
    }

    @Override
    public String getDeviceId() {
        return null;
    }

    @Override
    public boolean isRoaming() {
        return false;
    }
}
