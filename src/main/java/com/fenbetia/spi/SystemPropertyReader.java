package com.fenbetia.spi;

public abstract class SystemPropertyReader {

    /**
     * @param name   The name of the property (maximum length is Android PROP_NAME_MAX)
     * @return the value of the property, or null if it cannot be read
     */
    public abstract String getProperty(String name);

    /**
     * Returns a new reader on each call, backed by SystemProperties.
     */
    public static SystemPropertyReader create() {
        return new AndroidSystemPropertyReader();
    }

}
