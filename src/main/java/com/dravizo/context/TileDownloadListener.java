/*
 * Decides how many map tiles the location library may download, and checks this again on each
 * tiling progress callback. The limit depends on roaming, charging, the network type, the device's
 * telephony support and the manager's current period, which it reads directly. Downloads stop once
 * the count of tiles already got reaches the limit.
 */
package com.dravizo.context;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.telephony.DeviceIdSource;
import com.fenbetia.spi.telephony.RilUnavailableException;
import com.fenbetia.spi.telephony.TelephonyException;
import com.fenbetia.wps.TilingListener;
import com.fenbetia.wps.WPSContinuation;

final class TileDownloadListener implements TilingListener
{
    /**
     * Created lazily by isWifiOnly; it stays null after a telephony failure, so creation is
     * retried on the next call.
     */
    private DeviceIdSource telephonyType;

    private final ContextSource platform;
    private final ConnectivityManager connectivity;

    final PeriodicLocationManager owner;

    TileDownloadListener(PeriodicLocationManager owner, ContextSource platform, Context context)
    {
        this.owner = owner;
        this.platform = platform;
        connectivity = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    // Integer.MAX_VALUE places no limit on the number of tiles
    private int chooseTileCount()
    {
        NetworkInfo active;

        if (connectivity != null)
            active = connectivity.getActiveNetworkInfo();
        else
            active = null;

        boolean isConnected = (active != null) && active.isConnectedOrConnecting();

        // Roaming takes precedence over every other rule, even external power.
        if (isConnected && active.isRoaming())
        {
            owner.log.debug("downloading only main tile because roaming");
            return 1;
        }

        if (isOnExternalPower())
        {
            owner.log.debug("downloading all tiles because on external power");
            return Integer.MAX_VALUE;
        }
        else if (!isConnected || (active.getType() != ConnectivityManager.TYPE_WIFI))
        {
            // Off Wi-Fi, only a stopped period or one above 20 limits the download to 2 tiles;
            // periods 1 to 20 fall through to 9.
            int currentPeriod = owner.period;
            if ((currentPeriod <= 0) || (currentPeriod > 20))
            {
                owner.log.debug("downloading only necessary tiles");
                return 2;
            }
        }
        else if (isWifiOnly())
        {
            owner.log.debug("downloading all tiles because in Wi-Fi-only mode");
            return Integer.MAX_VALUE;
        }
        else
        {
            owner.log.debug("connected over Wi-Fi");
        }

        // Reached for plain Wi-Fi and for non-Wi-Fi connections with a period of 1 to 20.
        owner.log.debug("downloading only neighbor tiles");
        return 9;
    }
    
    private boolean isOnExternalPower()
    {
        // Registering a null receiver returns the current sticky battery intent without
        // subscribing; only AC and USB count as external power.
        Intent intent = ((ContextHolder) platform).getContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return (plugged == BatteryManager.BATTERY_PLUGGED_AC) || (plugged == BatteryManager.BATTERY_PLUGGED_USB);
    }

    private boolean isWifiOnly()
    {
        if (telephonyType == null)
        {
            try
            {
                telephonyType = DeviceIdSource.create(platform);
            }
            catch (RilUnavailableException e)
            {
                owner.log.debug("detected that this is a Wi-Fi-only device");
                telephonyType = DeviceIdSource.NULL_SOURCE;
            }
            catch (TelephonyException e)
            {
                owner.log.warn("failed to create telephony manager", e);
            }

            if (telephonyType == null)
                return false;
        }
        // NULL_SOURCE is set when the radio layer is unavailable; otherwise the source's roaming
        // flag decides.
        return (telephonyType == DeviceIdSource.NULL_SOURCE) || telephonyType.isRoaming();
    }

    @Override
    public WPSContinuation tilingCallback(int tilesAlreadyGot, int totalTiles)
    {
        int maxTiles = chooseTileCount();

        if (owner.log.isDebugEnabled())
            owner.log.debug((new StringBuilder()).
                append("tile download ").
                append(tilesAlreadyGot + 1).
                append("/").append(Math.min(maxTiles, totalTiles)).
                append("/").append(totalTiles).
                toString());

        // For example, with a limit of 2, callbacks with 0 or 1 tiles got continue and the one
        // with 2 stops; the logged middle figure caps the total at the limit.
        return tilesAlreadyGot >= maxTiles ? WPSContinuation.WPS_STOP : WPSContinuation.WPS_CONTINUE;
    }
}
