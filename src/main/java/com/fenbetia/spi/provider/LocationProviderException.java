package com.fenbetia.spi.provider;

/**
 * Thrown when creating a LocationProvider fails
 */
public class
 LocationProviderException extends Exception {
    /**
     * Carries only a message, with no chained cause.
     */
    public LocationProviderException(final String explanation) {
        super(explanation);
    }
}
