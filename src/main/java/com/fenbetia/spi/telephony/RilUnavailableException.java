/*
 * Thrown when the radio interface library cannot be found.
 */
package com.fenbetia.spi.telephony;

public class RilUnavailableException extends TelephonyException {
    public RilUnavailableException(String message) {
        super(message);
    }
}
