/*
 * Chooses the enter request for a fence. Drive-in fences get a motion-based or GPS-based drive-in
 * filter, picked by a config setting; the platform version decides when the setting is neither
 * value. Other fences get a SpatialEnterFilter behind a dwell delay, or an ImmediateDriveInFilter
 * when the dwell time is not positive.
 */
package com.dravizo.context;

import android.os.Build;

import com.fenbetia.spi.report.Logger;

class FilterFactory implements ContextRequestFactory {
    private final FenceStore environment;
    private final ValueProvider placementTracker;
    private final Logger logger = Logger.getLogger(getClass());

    FilterFactory(FenceStore environment, ValueProvider placementTracker) {
        this.environment = environment;
        this.placementTracker = placementTracker;
    }

    @Override
    public ContextRequest createRequest(FenceKey fenceKey, FenceInfo fenceInfo, FilterConfig filterConfig) {
        if (ContextUtils.isDriveIn(filterConfig)) {
            String driveInMode = ConfigDefaults.getDriveInAlgorithm(filterConfig.getParsedParams());

            // Only "motion" and "spatial" are matched exactly; any other value falls to the
            // version check.
            switch (driveInMode) {
                case "motion":
                    return new DriveInMotionFilter(environment, fenceKey, fenceInfo, filterConfig);
                case "spatial":
                    return new SpatialDriveInFilter(environment, fenceKey, fenceInfo, filterConfig);
                default:
                    // Android 8.0 (API level 26) and newer use the motion filter by default; older
                    // versions use the spatial filter.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        return new DriveInMotionFilter(environment, fenceKey, fenceInfo, filterConfig);
                    }

                    return new SpatialDriveInFilter(environment, fenceKey, fenceInfo, filterConfig);
            }
        }

        // The dwell setting is multiplied by 1000 before it is used as the delay, so a setting of
        // 30 becomes 30000.
        int timeout = SettingsBuilder.getDwellTime(filterConfig) * 1000;

        if (timeout <= 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("spatial dwell time is disabled, skipping filter for " + fenceKey);
            }

            return new ImmediateDriveInFilter();
        }

        return new DelayedFilterWrapper(timeout, new SpatialEnterFilter(environment, placementTracker, fenceKey, filterConfig), environment);
    }
}
