/*
 * Checked exception for telephony setup failures; RilUnavailableException marks the missing radio
 * library case.
 */
package com.fenbetia.spi.telephony;

public class TelephonyException extends Exception {
    public TelephonyException(String message) {
        super(message);
    }
}
