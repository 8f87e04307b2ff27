/*
 * Wi-Fi adapter that hands out stored scan results instead of real scans. pollScan delivers the
 * held list once and then forgets it, while the status methods return fixed values, reporting no
 * connection, no SSID and no current access point.
 */
package com.fenbetia.spi.replay;

import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.wifi.AccessPointRecord;
import com.fenbetia.spi.wifi.WifiAdapter;

import java.util.List;

/**
 * Replay implementation of Wi-Fi interface
 */
class ReplayWifiAdapter extends WifiAdapter {

  private List wifiScans;

  @Override
  protected WifiAdapter forContext(ContextSource context) {
    throw new UnsupportedOperationException("clone not supported");
  }

  @Override
  public synchronized boolean pollScan(List results) {
    // The stored list is consumed: for example, three held records are added to results and true
    // is returned, after which the field is null and the next poll returns false.
    List wifiScansCopy = this.wifiScans;

    if (wifiScansCopy == null) {
      return false;
    }

    results.addAll(wifiScansCopy);
    this.wifiScans = null;
    return true;
  }

  @Override
  public boolean isEnabled() {
    return true;
  }

  @Override
  public boolean isSupported() {
    // False here while isEnabled, isAvailable and isScanning are always true.
    return false;
  }

  @Override
  public boolean isAvailable() {
    return true;
  }

  @Override
  public void start() {
    /* No-op */
  }

  @Override
  public void enable() {
    /* No-op */
  }

  @Override
  public boolean isScanning() {
    return true;
  }

  @Override
  public boolean isConnected() {
    return false;
  }

  @Override
  public void close() {
    /* No-op */
  }

  @Override
  public void disconnect() {
    /* No-op */
  }

  @Override
  public String getConnectedSsid() {
    return null;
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
  public String getAdapterType() {
    return "ReplayWifiAdapter";
  }
}
