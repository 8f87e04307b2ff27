/*
 * Looks up string resources by key in the app's own package, using the package name and Resources
 * read from the ContextHolder's Context at construction.
 */
package com.fenbetia.spi.app;

import android.content.Context;
import android.content.res.Resources;

import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.ContextSource;

public class ResourceStringLookup extends StringResources {
    private final String string_name;
    private final Resources resources;

    ResourceStringLookup(ContextSource ctxsrc) {
        final Context ctx = ((ContextHolder) ctxsrc).getContext();
        this.string_name = ctx.getPackageName();
        this.resources = ctx.getResources();
    }

    @Override
    protected StringResources createInstance(ContextSource ctxsrc) {
        return new ResourceStringLookup(ctxsrc);
    }

    public String getString(String key) {
        // Resource names cannot contain dots, so a key such as "a.b" is looked up as "a_b".
        final String name = key.replace(".", "_");
        final int id = resources.getIdentifier(name, "string", string_name);
        // getIdentifier returns 0 when no such string exists, so a missing key yields null instead
        // of an exception.
        return (id != 0) ? resources.getString(id) : null;
    }
}
