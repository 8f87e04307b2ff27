package com.fenbetia.spi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import com.fenbetia.spi.connection.ConnectionInfo;
import com.fenbetia.spi.connection.ConnectionInfo.ConnectionState;
import com.fenbetia.spi.connection.ConnectionMonitor;
import com.fenbetia.spi.connection.ConnectionStateFilter;
import com.fenbetia.util.EventSink;
import com.fenbetia.util.EventSource;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** A connection coming up wakes the registration retry, as RegistrationRunnable sets it up. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionMonitorTest {

    @Test public void connectedNetworkWakesTheListener() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadowCm = shadowOf(cm);

        ConnectionMonitor monitor = ConnectionMonitor.create(new ContextHolder(app));
        monitor.setListener(new ConnectionStateFilter(EnumSet.of(ConnectionState.CONNECTED, ConnectionState.IDLE)));
        final AtomicInteger wakeups = new AtomicInteger();
        monitor.attach(new EventSink() {
            @Override public void offer(EventSource from) { wakeups.incrementAndGet(); }
        });
        monitor.startMonitoring();

        setWifi(shadowCm, NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
        assertEquals(1, wakeups.get());
        ConnectionInfo wifi = null;
        for (Object c : monitor.getConnections()) {
            if (((ConnectionInfo) c).getType() == ConnectionInfo.ConnectionType.WIRELESS) wifi = (ConnectionInfo) c;
        }
        assertEquals(ConnectionState.CONNECTED, wifi.getState());

        // no change, and a change to a state nobody waits for, wake nobody
        setWifi(shadowCm, NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
        setWifi(shadowCm, NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        assertEquals(1, wakeups.get());

        monitor.stopMonitoring();
        setWifi(shadowCm, NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
        assertEquals(1, wakeups.get());
    }

    private static void setWifi(ShadowConnectivityManager shadowCm, NetworkInfo.DetailedState detailed,
                                NetworkInfo.State state) {
        shadowCm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
            detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
