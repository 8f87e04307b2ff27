/*
 * Read-only package metadata behind a factory: get calls createInstance on the static instance
 * when one is set, and otherwise builds a PackageDetailsImpl, which may throw if the package info
 * cannot be read.
 */
package com.fenbetia.spi.app;

import com.fenbetia.spi.ContextSource;

import java.util.List;

public abstract class PackageDetails {
    private static PackageDetails instance;

    public static PackageDetails get(ContextSource ctxsrc) {
        return (instance != null) ? instance.createInstance(ctxsrc) :
            new PackageDetailsImpl(ctxsrc);
    }

    protected abstract PackageDetails createInstance(ContextSource ctxsrc);

    public abstract String getPackageName();

    public abstract String getVersionName();

    public abstract Integer getVersionCode();

    public abstract List getRequestedPermissions();

    public abstract String getSharedUserId();
}
