/*
 * Reads this app's PackageInfo once at construction and answers every getter from that snapshot.
 * The ContextSource must be a ContextHolder, otherwise the cast throws ClassCastException.
 */
package com.fenbetia.spi.app;

import android.content.pm.PackageInfo;

import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.platform.PackageInfos;

import java.util.Arrays;
import java.util.List;

public class PackageDetailsImpl extends PackageDetails {
    private final PackageInfo pkg;

    PackageDetailsImpl(ContextSource ctxsrc) {
        pkg = PackageInfos.getPackageInfo(((ContextHolder) ctxsrc).getContext());
        // Failing here with an unchecked exception means every getter can read pkg without a null
        // check.
        if (pkg == null) {
            throw new RuntimeException("package info not available");
        }
    }

    @Override
    protected PackageDetails createInstance(ContextSource ctxsrc) {
        return new PackageDetailsImpl(ctxsrc);
    }

    @Override
    public String getPackageName() {
        return pkg.packageName;
    }

    @Override
    public String getVersionName() {
        return pkg.versionName;
    }

    @Override
    public Integer getVersionCode() {
        // The int version code is autoboxed to Integer, so the result is never null.
        return pkg.versionCode;
    }

    @Override
    public List getRequestedPermissions() {
        // The list is a fixed-size view over the package info's array, so add or remove throws.
        return Arrays.asList(pkg.requestedPermissions);
    }

    @Override
    public String getSharedUserId() {
        return pkg.sharedUserId;
    }
}
