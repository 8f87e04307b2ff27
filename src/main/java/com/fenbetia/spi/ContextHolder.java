/*
 * Holds a non-null Android Context, preferring the application context, as the ContextSource
 * implementation. AndroidDeviceInfo casts its ContextSource to this type to reach the Context.
 */
package com.fenbetia.spi;

import android.content.Context;
import android.os.WorkSource;

public class ContextHolder implements ContextSource {

    private final Context context;
    private volatile WorkSource workSource;

    public ContextHolder(Context context) {
        if (context == null) {
            // Fails at construction, so getContext never returns null.
            throw new NullPointerException("a valid Context is required");
        }
        // Keeping the application context avoids holding on to a short-lived Activity or Service;
        // if getApplicationContext returns null, the given context is kept instead.
        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public WorkSource getWorkSource() {
        return workSource;
    }

}
