package com.fenbetia.spi.activity;

import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.fused.GoogleActivityTracker;
import com.fenbetia.util.Notifier;

import java.util.Collections;
import java.util.List;

public abstract class ActivityProvider extends Notifier {
    /**
     * Fallback used when no factory is registered: it never starts, always reports inactive and
     * always returns an empty list.
     */
    private static final ActivityProvider EMPTY = new ActivityProvider() {
        @Override
        protected ActivityProvider createProvider(ContextSource ctxsrc,
                String key) {
            return this;
        }

        @Override
        public void reset() {
        }

        @Override
        public void start(long updateInterval) {
        }

        @Override
        public boolean isActive() {
            return false;
        }

        @Override
        public List getReadings() {
            return Collections.emptyList();
        }

        @Override
        public void stop() {
        }
    };

    protected abstract ActivityProvider createProvider(ContextSource ctxsrc,
            String key) throws ProviderException;

    private static ActivityProvider current = null;

    public static ActivityProvider create(ContextSource ctxsrc, String key)
            throws ProviderException {
        // The key "GOOGLE" always yields a new tracker and bypasses any registered factory; a null
        // key is safe here.
        if ("GOOGLE".equals(key)) {
            return new GoogleActivityTracker(ctxsrc);
        }
        // With no registered factory, every other key, including null, gets the shared EMPTY
        // instance rather than an exception.
        return (current != null) ? current.createProvider(ctxsrc, key) : EMPTY;
    }

    /**
     * No-op by default; subclasses override it only if they hold state to clear.
     */
    public void reset() {
    }

    public abstract void start(long updateInterval);

    public abstract boolean isActive();

    public abstract List getReadings();

    public abstract void stop();
}
