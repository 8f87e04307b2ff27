/*
 * Session callbacks plus onTimeout, fired when a timeout ends a session whose network never
 * started.
 */
package com.fenbetia.spi.network;

public interface NetworkSessionListener extends NetworkJobListener {
    void onTimeout();
}
