/*
 * Builds the request used for fence exits. It reads an exit delay and an exit distance from the
 * filter's parsed parameters. It then pairs a DelayedFilterWrapper holding that delay with a
 * SpatialExitFilter that checks the distance.
 */
package com.dravizo.context;

import com.fenbetia.spi.DurationFormatter;
import com.fenbetia.spi.report.Logger;

class ExitFilterFactory implements ContextRequestFactory {
    private final FenceStore environment;
    private final ValueProvider placementTracker;
    private final Logger logger = Logger.getLogger(getClass());

    ExitFilterFactory(FenceStore environment, ValueProvider placementTracker) {
        this.environment = environment;
        this.placementTracker = placementTracker;
    }

    @Override
    public ContextRequest createRequest(FenceKey fenceKey, FenceInfo fenceInfo, FilterConfig filterConfig) {
        int exitDelay = ConfigDefaults.getSpatialExitTimeout(filterConfig.getParsedParams());
        int exitDistance = ConfigDefaults.getSpatialExitDistance(filterConfig.getParsedParams());

        if (logger.isDebugEnabled()) {
            logger.debug("initializing exit filter for fence %s with delay %s, distance %dm", fenceKey,
                    DurationFormatter.formatDuration(exitDelay), exitDistance);
        }

        // The exit filter reads the fence distance from the placement tracker. An exit distance of
        // zero or less makes that filter pass as soon as it starts.
        return new DualConditionMonitor(
                new DelayedFilterWrapper(exitDelay,
                        new ImmediateDriveInFilter(),
                        environment),
                new SpatialExitFilter(
                        environment,
                        this.placementTracker,
                        fenceKey,
                        exitDistance));
    }
}
