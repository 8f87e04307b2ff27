package com.fenbetia.spi.wifi;

/**
 * Indicates an occurrence of a WifiException
 */
public class WifiException extends Exception {

  /**
   * Constructor that takes a message
   *
   * @param message the detail message
   */
  public WifiException(String message) {
    // Thrown by createWifiManager when the Wi-Fi system service is unavailable.
    super(message);
  }

}
