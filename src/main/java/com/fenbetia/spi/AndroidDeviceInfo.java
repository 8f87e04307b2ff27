package com.fenbetia.spi;

import android.os.Build;
import android.provider.Settings;

public class AndroidDeviceInfo extends DeviceInfo {

    /**
     * @return the android id
     */
    @Override
    public String getDeviceId(ContextSource contextSource) {
        // Only ContextHolder is accepted; any other ContextSource throws ClassCastException.
        ContextHolder contextHolder = ((ContextHolder) contextSource);
        String id = Settings.Secure.getString(
                contextHolder.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID
        );
        return validAndroidId(id);
    }

    /**
     * Check the id is long enough and not the known invalid value
     * @param deviceId unique identifier
     * @return the deviceId if valid, null if not
     */
    private static String validAndroidId(String deviceId) {
        // Null, ids under 10 characters and the one listed value all yield null, so callers must
        // handle a missing id.
        if (deviceId == null || deviceId.length() < 10 ||
                deviceId.equals("9774d56d682e549c")) {
            return null;
        }
        return deviceId;
    }


    @Override
    public String getPlatform() {
        return "android";
    }

    @Override
    public String getOsVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    @Override
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getModel() {
        return Build.MODEL;
    }

}
