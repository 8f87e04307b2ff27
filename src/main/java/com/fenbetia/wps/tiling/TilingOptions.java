/*
 * Immutable value holding a tiling key, two size limits and a listener, with equality and hashing
 * over the key and both sizes.
 */
package com.fenbetia.wps.tiling;

import com.fenbetia.wps.TilingListener;

/**
 * The options for tile download.
 */
public final class TilingOptions {
    /**
     * Empty directory, session size 0, total size 1 and no listener.
     */
    public static final TilingOptions EMPTY = new TilingOptions("", 0, 1, null);

    private final String tilingKey;
    private final long offset;
    private final long limit;
    private final TilingListener listener;

    public TilingOptions(final String tilingKey, final long offset, final long limit,
            final TilingListener listener) {
        this.tilingKey = tilingKey;
        this.offset = offset;
        this.limit = limit;
        this.listener = listener;
    }

    /**
     * The getters expose the fields under other names: the directory is tilingKey, the per-session
     * size is offset and the total size is limit.
     */
    public String getTileDirectory() {
        return tilingKey;
    }

    public long getMaxDataSizePerSession() {
        return offset;
    }

    public long getMaxDataSizeTotal() {
        return limit;
    }

    public TilingListener getTilingListener() {
        return listener;
    }

    /**
     * The listener takes no part in equality or hashing, so options that differ only in listener
     * are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else if (o == null) {
            return false;
        }

        try {
            final TilingOptions options = (TilingOptions)o;

            final String key = this.tilingKey;
            final String otherKey = options.tilingKey;

            // Keys compare by content when both are non-null; otherwise they match only when both
            // are null.
            if ((key != null) && (otherKey != null)) {
                if (!key.equals(otherKey)) {
                    return false;
                }
            } else if (key != options.tilingKey) {
                return false;
            }

            return (this.offset == options.offset) && (this.limit== options.limit);
        } catch (final ClassCastException ex) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hash = 17;

        hash = 37 * hash + ((this.tilingKey == null) ? 0 : this.tilingKey.hashCode());
        // Each long is folded to an int by XOR of its high and low 32 bits, as Long.hashCode does.
        hash = 37 * hash + (int)(this.offset ^ (this.offset >>> 32));
        hash = 37 * hash + (int)(this.limit ^ (this.limit >>> 32));

        return hash;
    }
}
