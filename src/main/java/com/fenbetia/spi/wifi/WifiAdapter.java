/*
 * Defines the operations of a Wi-Fi adapter and the factory create. create builds a new
 * WifiAdapterImpl for the context unless a static instance is set, in which case that instance's
 * forContext supplies the adapter. NULL_ADAPTER gives callers a ready adapter that does nothing.
 */
package com.fenbetia.spi.wifi;

import com.fenbetia.spi.ContextSource;
import com.fenbetia.util.Notifier;

import java.util.List;

public abstract class WifiAdapter extends Notifier 
{
    public final static WifiAdapter NULL_ADAPTER = new NullWifiAdapter();

    private static WifiAdapter instance = null;

    public static WifiAdapter create(ContextSource context) throws WifiException
    {
        // Reading the field once into a local makes the null test and the forContext call use the
        // same reference.
        WifiAdapter i = instance;
        return (i == null) ? new WifiAdapterImpl(context) : i.forContext(context);
    }

    protected abstract WifiAdapter forContext(ContextSource adapter) throws WifiException;

    public abstract boolean isAvailable();
    
    public abstract boolean pollScan(List found);
    
    public abstract boolean isReady();
    
    public abstract AccessPointRecord getCurrentAp(); 
    
    public abstract String getConnectedSsid();
    
    public abstract boolean isEnabled();
    
    public abstract void start();

    public abstract void enable();
    
    public abstract boolean isScanning();

    public abstract boolean isConnected();
    
    public abstract void close();

    public abstract void disconnect();   
    
    public abstract String getAdapterType(); 
    
    public abstract boolean isSupported();    
}
