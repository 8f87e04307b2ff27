/*
 * Reads system properties through SystemProperties.get, yielding null when unreadable or too long.
 */
package com.fenbetia.spi;

public class AndroidSystemPropertyReader extends SystemPropertyReader {

    @Override
    public String getProperty(String name) {
        return SystemProperties.get(name);
    }

}
