/*
 * Permission-check factory: get calls createInstance on the static instance when one is set, and
 * otherwise builds a ContextPermissionCheck for the given source.
 */
package com.fenbetia.spi.app;

import com.fenbetia.spi.ContextSource;

public abstract class PermissionCheck {
    private static PermissionCheck instance;

    public static PermissionCheck get(ContextSource ctxsrc) {
        return (instance != null) ? instance.createInstance(ctxsrc) :
            new ContextPermissionCheck(ctxsrc);
    }

    protected abstract PermissionCheck createInstance(ContextSource ctxsrc);

    public abstract boolean hasLocationPermission();

    public abstract boolean hasFineLocationPermission();

    public abstract boolean hasPhoneStatePermission();
}
