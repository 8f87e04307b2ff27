/*
 * A do-nothing WifiAdapter: every query reports false or null, and every lifecycle call does
 * nothing. pollScan leaves the given list untouched and returns false. Because forContext returns
 * this same object, one shared instance serves any context. getAdapterType returns a fixed name
 * for it.
 */
package com.fenbetia.spi.wifi;

import com.fenbetia.spi.ContextSource;

import java.util.List;

final class NullWifiAdapter extends WifiAdapter {

    @Override
    protected WifiAdapter forContext(ContextSource ctx) {
        return this;
    }
    
    @Override
    public boolean isAvailable() {
        return false;
    }
    
    @Override
    public boolean pollScan(List found) {
        return false;
    }
    
    @Override
    public boolean isReady() {
        return false;
    }
    
    @Override
    public AccessPointRecord getCurrentAp() {
        return null;
    }
    
    @Override
    public String getConnectedSsid() {
        return null;
    }
    
    @Override
    public boolean isEnabled() {
        return false;
    }
    
    @Override
    public void start() {
    }
    
    @Override
    public void enable() {
    }
    
    @Override
    public boolean isScanning() {
        return false;
    }
    
    @Override
    public boolean isConnected() {
        return false;
    }
    
    @Override
    public void close() {
    }

    @Override
    public void disconnect() {
    }
    
    @Override
    public String getAdapterType() {
        return "NULL_WIFI_ADAPTER";
    }

    @Override
    public boolean isSupported() {
        return false;
    }
}
