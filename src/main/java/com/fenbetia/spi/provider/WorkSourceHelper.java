package com.fenbetia.spi.provider;

import android.os.WorkSource;

import java.lang.reflect.Method;

/**
 * Builds the platform's hidden android.location.LocationRequest carrying a WorkSource, so that
 * location requests are attributed to the app the work is done for. Everything is looked up by
 * reflection; {@link #create} returns null where the platform lacks it.
 */
final class WorkSourceHelper {
    private final Class   requestClass;
    private final Method  fromProvider;
    private final Method  setWorkSource;

    private WorkSourceHelper(final Class requestClass, final Method fromProvider, final Method setWorkSource) {
        this.requestClass  = requestClass;
        this.fromProvider  = fromProvider;
        this.setWorkSource = setWorkSource;
    }

    /**
     * @return a helper, or null when the platform has no LocationRequest with a WorkSource
     */
    static WorkSourceHelper create() {
        try {
            final Class c = Class.forName("android.location.LocationRequest");
            return new WorkSourceHelper(c,
                c.getMethod("createFromDeprecatedProvider", String.class, long.class, float.class, boolean.class),
                c.getMethod("setWorkSource", WorkSource.class));
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * @return the class of the request object that {@link #buildRequest} returns
     */
    Class getSourceClass() {
        return requestClass;
    }

    /**
     * @return a LocationRequest for the provider with the given period, minimum distance and
     * WorkSource, or null if it could not be built
     */
    Object buildRequest(final String provider, final long period, final float distance, final WorkSource workSource) {
        try {
            final Object request = fromProvider.invoke(null, provider, period, distance, false);
            setWorkSource.invoke(request, workSource);
            return request;
        } catch (Throwable t) {
            return null;
        }
    }
}
