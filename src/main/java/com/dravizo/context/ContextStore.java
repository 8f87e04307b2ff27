/*
 * Holds contexts keyed by fence and takes ContextListener registrations. replaceAll applies
 * removed and updated fences and contexts in one call, while shouldAccept and isTracked decide
 * which fences take part.
 */
package com.dravizo.context;

import java.util.Map;
import java.util.Set;

interface ContextStore {
    Set getContexts();

    void addListener(ContextListener listener);

    void removeContext(FenceKey fence);

    void updateContext(FenceKey fence, Map context);

    void replaceAll(Set removedFences, Set removedContexts, Map updatedFences, Map updatedContexts);

    boolean shouldAccept(FenceKey fenceId, FenceInfo fence, FilterConfig config);

    boolean isTracked(FenceKey key);
}
