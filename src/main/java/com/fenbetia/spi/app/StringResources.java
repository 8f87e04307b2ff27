/*
 * String-lookup factory: get calls createInstance on the static instance when set, and otherwise
 * builds a ResourceStringLookup.
 */
package com.fenbetia.spi.app;

import com.fenbetia.spi.ContextSource;

public abstract class StringResources {
    private static StringResources instance;

    public static StringResources get(ContextSource ctxsrc) {
        return (instance != null) ? instance.createInstance(ctxsrc) :
            new ResourceStringLookup(ctxsrc);
    }

    protected abstract StringResources createInstance(ContextSource ctxsrc);

    public abstract String getString(String key);
}
