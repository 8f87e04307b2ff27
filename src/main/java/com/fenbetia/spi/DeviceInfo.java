package com.fenbetia.spi;

/**
 * Facts about the device the library runs on; {@link AndroidDeviceInfo} reads them from Android.
 */
public abstract class DeviceInfo {

    private static DeviceInfo instance;

    public static synchronized DeviceInfo getInstance() {
        if (instance == null) {
            instance = new AndroidDeviceInfo();
        }
        return instance;
    }

    /**
     * @return a stable id of this device, or null when there is none
     */
    public abstract String getDeviceId(ContextSource contextSource);

    public abstract String getPlatform();

    public abstract String getOsVersion();

    public abstract String getManufacturer();

    public abstract String getModel();

    public String getOsName() {
        return getPlatform();
    }

    public String getDeviceManufacturer() {
        return getManufacturer();
    }

    public String getDeviceModel() {
        return getModel();
    }

}
