package com.fenbetia.spi.platform;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Reads this app's own package information.
 */
public final class PackageInfos {

    private PackageInfos() {
    }

    /**
     * @return the PackageInfo of the context's package, with its requested permissions, or null
     * when the package manager does not know it
     */
    public static PackageInfo getPackageInfo(final Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(),
                                                              PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
