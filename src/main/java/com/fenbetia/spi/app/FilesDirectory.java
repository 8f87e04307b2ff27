/*
 * Factory for the files directory: get calls createInstance on the static instance when one is
 * set, and otherwise builds a new ContextFilesDirectory.
 */
package com.fenbetia.spi.app;

import com.fenbetia.spi.ContextSource;

import java.io.File;

public abstract class FilesDirectory {
    private static FilesDirectory instance;

    public static FilesDirectory get(ContextSource ctxsrc) {
        return (instance != null) ? instance.createInstance(ctxsrc) :
            new ContextFilesDirectory(ctxsrc);
    }

    protected abstract FilesDirectory createInstance(ContextSource ctxsrc);

    public abstract File getFilesDir();
}
