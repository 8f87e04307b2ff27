/*
 * Wraps AcceleratorService's static foreground and background start and stop calls for one context
 * and service key. Two flags keep repeated bind/start or unbind/stop calls from reaching the
 * service again until the opposite call runs.
 */
package com.dravizo.context;

import android.content.Context;

public class AcceleratorClient {
    private final Context context;
    private final String serviceKey;
    private boolean bound;
    private boolean started;

    public AcceleratorClient(Context context, String serviceKey) {
        this.context = context;
        this.serviceKey = serviceKey;
    }

    public boolean bind() {
        // The flag takes startForeground's result, so a failed start leaves it false and the next
        // bind() tries again.
        return this.bound ? true : (this.bound = AcceleratorService.startForeground(this.context, this.serviceKey));
    }

    public void unbind() {
        if (this.bound) {
            AcceleratorService.stopForeground(this.context, this.serviceKey);
            this.bound = false;
        }

    }

    public void start() {
        if (!this.started) {
            AcceleratorService.startBackground(this.context, this.serviceKey);
            this.started = true;
        }

    }

    public void stop() {
        if (this.started) {
            AcceleratorService.stopBackground(this.context, this.serviceKey);
            this.started = false;
        }

    }
}
