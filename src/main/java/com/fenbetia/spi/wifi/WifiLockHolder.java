/*
 * Wraps a WifiManager.WifiLock for WifiAdapterImpl, which acquires it before starting a scan and
 * releases it when results arrive or on close. The constructor first tries createWifiLock(int,
 * String) by reflection with WIFI_MODE_SCAN_ONLY, and falls back to the default-mode factory if
 * that method is missing. If both fail, the lock stays null, and every method treats a null lock
 * as absent: acquire does nothing and isHeld returns false. Platform exceptions are logged, not
 * rethrown.
 */
package com.fenbetia.spi.wifi;

import android.net.wifi.WifiManager;

class WifiLockHolder
{
    private WifiManager.WifiLock wifiLock;
    final WifiAdapterImpl adapter;

    WifiLockHolder(final WifiAdapterImpl adapter, final WifiManager manager)
    {
        this.adapter = adapter;

        try {
            try {
                wifiLock = (WifiManager.WifiLock)WifiManager.class.
                    getMethod(
                        "createWifiLock",
                        new Class[]{int.class, String.class}).
                    invoke(
                        manager,
                        new Object[]{WifiManager.WIFI_MODE_SCAN_ONLY, "DravizoWifiLock"});
                adapter.logger.debug("created WIFI_MODE_SCAN_ONLY wifi lock");
            } catch (final NoSuchMethodException nsme) {
                // fall back to a lock with the default mode
                adapter.logger.debug("couldn't invoke wifi lock with WIFI_MODE_SCAN_ONLY");
                wifiLock = manager.createWifiLock("DravizoWifiLock");
                adapter.logger.debug("created wifi lock");
            }

            // A lock that is not reference-counted is freed by a single release, however many
            // times acquire was called.
            wifiLock.setReferenceCounted(false);
        } catch (final Throwable t) {
            adapter.logger.critical("couldn't create a wifi lock", t);
            // A null lock makes every later call a no-op.
            wifiLock = null;
        }
    }

    public void acquire()
    {
        if (wifiLock == null) {
            // wifi lock not initialized
            return;
        }

        try {
            wifiLock.acquire();
            adapter.logger.debug("acquired wifi lock");
        } catch (final Exception exception) {
            adapter.logger.info("couldn't acquire lock", exception);
        }
    }

    public void release()
    {
        // Releases only when held; if isHeld fails and returns false, the release is skipped.
        if (isHeld()) {
            try {
                wifiLock.release();
                adapter.logger.debug("released wifi lock");
            } catch (final Exception exception) {
                adapter.logger.critical("couldn't release lock", exception);
            }
        }
    }

    public boolean isHeld()
    {
        if (wifiLock == null) {
            // wifi lock not initialized
            return false;
        }

        try {
            return wifiLock.isHeld();
        } catch (final Exception exception) {
            adapter.logger.info("couldn't query lock status", exception);
            return false;
        }
    }
}
