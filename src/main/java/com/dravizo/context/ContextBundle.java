/*
 * Builds the object graph that turns fences into tracked contexts and exposes both ends through
 * ContextProvider. A "shape" chain is built around a spatial monitor that also serves as the
 * ValueProvider. A venue chain is built from "ap" and "virtual" handlers and depends on the shape
 * chain. Each chain sits in a FenceMonitorSlot, an "sdk" FenceAggregator merges both slots, and a
 * ContextFenceHandler over that aggregator is the ContextStore handed out.
 */
package com.dravizo.context;

import com.fenbetia.spi.wifi.WifiException;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

class ContextBundle implements ContextProvider {
    private final ContextStore contextManager;
    private final ValueProvider contextProvider;

    ContextBundle(FenceStore store, ContextCallback sdkContextCallback) {
        SpatialFenceMonitor locationMonitor = new SpatialFenceMonitor(store, false, "shape");
        ContextFenceHandler locationFilter = new ContextFenceHandler(store, locationMonitor, "shape");
        ExitFilterFactory exitFactory = new ExitFilterFactory(store, locationMonitor);
        ExitFenceHandler exitFilter = new ExitFenceHandler(locationFilter, exitFactory);
        FilterFactory enterFactory = new FilterFactory(store, locationMonitor);
        FenceEnterHandler locationFilterFactory = new FenceEnterHandler(exitFilter, enterFactory, "shape", store.database);
        // The exit handler is built before the enter handler that wraps it, so its listener can
        // only be set here, once both exist.
        exitFilter.setListener(locationFilterFactory);
        // The same enter handler is passed both as the ContextTracker and as the ContextStore of
        // the venue chain.
        ContextStore venueContext = createContext(store, locationFilterFactory, locationFilterFactory, sdkContextCallback);
        FenceMonitorSlot shapeFilter = createFilter(store, locationFilterFactory);
        FenceMonitorSlot venueFilter = createSecondaryFilter(store, venueContext);
        Set filters = ContextUtils.setOf(new FenceMonitorSlot[]{shapeFilter, venueFilter});
        FenceAggregator aggregator = new FenceAggregator(filters, "sdk");
        ContextFenceHandler apFilterFactory = new ContextFenceHandler(store, aggregator, "sdk");
        contextManager = apFilterFactory;
        contextProvider = locationMonitor;
    }

    private static FenceMonitorSlot createFilter(FenceStore store, ContextStore manager) {
        return new AnySlot(manager);
    }

    private static ContextStore createContext(FenceStore store, ContextTracker locationTracker, ContextStore locationManager, ContextCallback callback) {
        try {
            VenueFenceMonitor monitor = new VenueFenceMonitor(store, "ap");
            ContextFenceHandler manager = new ContextFenceHandler(store, monitor, "ap");
            FenceFilterFactory factory = new FenceFilterFactory(store);
            FenceEnterHandler venueTracker = new FenceEnterHandler(manager, factory, "ap", store.database);
            SpatialFenceMonitor virtualMonitor = new SpatialFenceMonitor(store, true, "virtual");
            ContextFenceHandler virtualHandler = new ContextFenceHandler(store, virtualMonitor, "virtual");
            VirtualFilter filter = new VirtualFilter(locationManager);
            // The virtual handler only sees fences that the shape chain tracks, because
            // VirtualFilter checks each fence against locationManager.
            return new VirtualFenceManager(store, venueTracker, virtualHandler, filter, locationTracker, callback);
        } catch (WifiException e) {
            return new EmptyMonitor();
        }
    }

    private static FenceMonitorSlot createSecondaryFilter(FenceStore store, ContextStore manager) {
        return new EnabledSlot(manager);
    }

    @Override
    public ContextStore getContextManager() {
        return contextManager;
    }

    @Override
    public ValueProvider getContextProvider() {
        return contextProvider;
    }

    /**
     * Slot for the shape chain: it matches every scan config, and matches location configs only
     * when they are marked active.
     */
    private static class AnySlot extends FenceMonitorSlot {
        AnySlot(ContextStore monitor) {
            super(monitor);
        }

        @Override
        boolean matchesScan(FilterConfig config) {
            return true;
        }

        @Override
        boolean matchesLocation(FilterConfig config) {
            return config.active;
        }
    }

    /**
     * Slot for the venue chain: both checks depend only on the config's enabled flag.
     */
    private static class EnabledSlot extends FenceMonitorSlot {
        EnabledSlot(ContextStore monitor) {
            super(monitor);
        }

        @Override
        boolean matchesScan(FilterConfig config) {
            return config.enabled;
        }

        @Override
        boolean matchesLocation(FilterConfig config) {
            return config.enabled;
        }
    }

    private static class VirtualFilter implements FenceFilter {
        final ContextStore locationStore;

        VirtualFilter(ContextStore store) {
            this.locationStore = store;
        }

        @Override
        public boolean matchesConfig(FilterConfig config) {
            return config.active;
        }

        @Override
        public boolean matchesFence(FenceKey fence) {
            // A fence passes only while the shape-chain store given to createContext reports it as
            // tracked.
            return locationStore.isTracked(fence);
        }
    }

    /**
     * Venue store used when the Wi-Fi pieces can't be built: it holds no contexts, ignores replace
     * and remove calls, and accepts or tracks no fence.
     */
    private static class EmptyMonitor extends AbstractFenceMonitor {
        @Override
        public Set getContexts() {
            return Collections.emptySet();
        }

        @Override
        public void replaceAll(Set removedFences, Set removedContexts, Map updatedFences, Map updatedContexts) {
        }

        @Override
        public void removeContext(FenceKey key) {
        }

        @Override
        public boolean shouldAccept(FenceKey fenceId, FenceInfo fence, FilterConfig config) {
            return false;
        }

        @Override
        public boolean isTracked(FenceKey key) {
            return false;
        }
    }
}
