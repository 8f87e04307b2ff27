/*
 * Resolves name against dir; a null or empty name gives null, and a leading slash or a null dir
 * ignores dir.
 */
package com.fenbetia.spi.app;

import java.io.File;

public class FileResolver {
    public static File resolve(File dir, String name) {
        if ((name == null) || name.isEmpty()) {
            return null;
        }
        return ((dir == null) || (name.charAt(0) == '/')) ? new File(name) :
            new File(dir, name);
    }
}
