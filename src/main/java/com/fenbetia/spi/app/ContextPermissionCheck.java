/*
 * Checks location and phone-state permissions against the Context taken from the ContextHolder
 * cast at construction. Each public check asks the platform again rather than caching, so a
 * permission granted or revoked later shows up on the next call.
 */
package com.fenbetia.spi.app;

import android.content.Context;
import android.content.pm.PackageManager;

import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.ContextSource;

public class ContextPermissionCheck extends PermissionCheck {
    private final Context ctx;

    public ContextPermissionCheck(ContextSource ctxsrc) {
        this.ctx = ((ContextHolder) ctxsrc).getContext();
    }

    private boolean hasPermission(String permission) {
        // checkCallingOrSelfPermission reports granted when either the calling process or this app
        // holds the permission.
        return (ctx.checkCallingOrSelfPermission(permission) ==
            PackageManager.PERMISSION_GRANTED);
    }

    @Override
    protected PermissionCheck createInstance(ContextSource ctxsrc) {
        return new ContextPermissionCheck(ctxsrc);
    }

    @Override
    public boolean hasLocationPermission() {
        // Either coarse or fine location counts, so an app holding only fine location still passes
        // this check.
        return hasPermission("android.permission.ACCESS_COARSE_LOCATION") ||
            hasPermission("android.permission.ACCESS_FINE_LOCATION");
    }

    @Override
    public boolean hasFineLocationPermission() {
        return hasPermission("android.permission.ACCESS_FINE_LOCATION");
    }

    @Override
    public boolean hasPhoneStatePermission() {
        return hasPermission("android.permission.READ_PHONE_STATE");
    }
}
