package com.fenbetia.spi.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.connection.ConnectionInfo.ConnectionSpeed;
import com.fenbetia.spi.connection.ConnectionInfo.ConnectionState;
import com.fenbetia.spi.connection.ConnectionInfo.ConnectionType;
import com.fenbetia.spi.report.Logger;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The Android connection monitor: listens for connectivity broadcasts while monitoring and
 * reports each network the {@link ConnectivityManager} knows as a {@link ConnectionInfo}, keyed
 * by its network type.
 */
final class PlatformConnectionMonitor extends ConnectionMonitor
{
    private static final Logger log = Logger.getLogger(PlatformConnectionMonitor.class);

    private final Context context;
    private final ConnectivityManager connectivityManager;
    private BroadcastReceiver receiver;

    PlatformConnectionMonitor(final ContextSource contextSource)
    {
        context = ((ContextHolder) contextSource).getContext();
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    protected ConnectionMonitor createPlatformMonitor(final ContextSource contextSource)
    {
        return new PlatformConnectionMonitor(contextSource);
    }

    @Override
    public synchronized void startMonitoring()
    {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context ctx, final Intent intent)
            {
                log.debug("connectivity changed");
                notifyListener();
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public synchronized void stopMonitoring()
    {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public Collection getConnections()
    {
        final Collection connections = new ArrayList();
        final NetworkInfo[] networks = connectivityManager == null ? null : connectivityManager.getAllNetworkInfo();
        if (networks != null) {
            for (final NetworkInfo info : networks) {
                connections.add(new ConnectionInfo(info.getType(), typeOf(info), stateOf(info), speedOf(info)));
            }
        }
        return connections;
    }

    private static ConnectionType typeOf(final NetworkInfo info)
    {
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
                return ConnectionType.WIRELESS;
            case ConnectivityManager.TYPE_ETHERNET:
                return ConnectionType.WIRED;
            case ConnectivityManager.TYPE_MOBILE:
                return ConnectionType.MOBILE;
            default:
                return ConnectionType.UNKNOWN;
        }
    }

    private static ConnectionState stateOf(final NetworkInfo info)
    {
        switch (info.getState()) {
            case CONNECTED:
                return ConnectionState.CONNECTED;
            case CONNECTING:
                return ConnectionState.CONNECTING;
            case SUSPENDED:
                return ConnectionState.IDLE;
            case DISCONNECTING:
            case DISCONNECTED:
                return ConnectionState.DISCONNECTED;
            default:
                return ConnectionState.UNKNOWN;
        }
    }

    private static ConnectionSpeed speedOf(final NetworkInfo info)
    {
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return typeOf(info) == ConnectionType.UNKNOWN ? ConnectionSpeed.UNKNOWN : ConnectionSpeed.FAST;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return ConnectionSpeed.UNKNOWN;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return ConnectionSpeed.SLOW;
            default:
                return ConnectionSpeed.FAST;
        }
    }
}
