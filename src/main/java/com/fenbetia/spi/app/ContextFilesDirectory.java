/*
 * Android files-directory lookup: the constructor casts the ContextSource to ContextHolder and
 * keeps its Context, which throws ClassCastException for any other source. getFilesDir reads from
 * that Context on every call, and createInstance builds a fresh object each time.
 */
package com.fenbetia.spi.app;

import android.content.Context;

import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.ContextSource;

import java.io.File;

public class ContextFilesDirectory extends FilesDirectory {
    private final Context ctx;

    public ContextFilesDirectory(ContextSource ctxsrc) {
        this.ctx = ((ContextHolder) ctxsrc).getContext();
    }

    @Override
    protected FilesDirectory createInstance(ContextSource ctxsrc) {
        return new ContextFilesDirectory(ctxsrc);
    }

    @Override
    public File getFilesDir() {
        return ctx.getFilesDir();
    }
}
