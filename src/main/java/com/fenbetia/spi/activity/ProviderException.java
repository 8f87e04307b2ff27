/*
 * Checked exception that carries only a reason, passed on as the Exception message.
 */
package com.fenbetia.spi.activity;

public class ProviderException extends Exception {
    public ProviderException(String reason) {
        super(reason);
    }
}
