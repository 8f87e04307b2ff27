/*
 * Holds one event type's filter settings, with boxed values that can be null for numbers and flags
 * that are not set. getParsedParams parses rawParams with MapStringParser on first use and caches
 * the result. The other fields never change after construction.
 */
package com.dravizo.context;

import java.util.Collections;
import java.util.Map;

class FilterConfig {
    private Map parsedParams;

    public final int eventType;
    public final Integer timeoutMs;
    public final Integer intervalMs;
    public final Integer maxCount;
    public final Boolean enabled;
    public final Boolean active;
    public final String rawParams;

    FilterConfig(int eventType, Integer timeoutMs, Integer intervalMs, Integer maxCount, Boolean enabled, Boolean active, String rawParams) {
        this.eventType = eventType;
        this.timeoutMs = timeoutMs;
        this.intervalMs = intervalMs;
        this.maxCount = maxCount;
        this.enabled = enabled;
        this.active = active;
        this.rawParams = rawParams;
    }

    public Map getParsedParams() {
        if (rawParams == null) {
            // Null raw params give an empty map on every call and leave parsedParams unset.
            return Collections.emptyMap();
        } else {
            if (parsedParams == null) {
                parsedParams = new MapStringParser().parseParams(rawParams);
            }
            return parsedParams;
        }
    }

    @Override
    public String toString() {
         // Only the event type name is shown; the other settings are left out.
         return ContextUtils.eventTypeName(eventType);
    }
}
