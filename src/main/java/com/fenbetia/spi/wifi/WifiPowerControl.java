package com.fenbetia.spi.wifi;

import android.net.wifi.WifiManager;

/**
 * Turns the Wi-Fi radio on and off for WifiAdapterImpl. Platforms from API 29 ignore the request
 * for ordinary apps, and setWifiEnabled then returns false.
 */
final class WifiPowerControl {

    WifiPowerControl() {
    }

    void enable(final WifiManager wifiManager) {
        wifiManager.setWifiEnabled(true);
    }

    /**
     * Re-asserts the on state after this adapter has enabled Wi-Fi.
     */
    void ensureEnabled(final WifiManager wifiManager) {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    void disable(final WifiManager wifiManager) {
        wifiManager.setWifiEnabled(false);
    }
}
