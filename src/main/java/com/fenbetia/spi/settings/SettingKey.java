/*
 * Device settings that ContentSettingsMonitor can read and watch for changes.
 */
package com.fenbetia.spi.settings;

public enum SettingKey {
	AIRPLANE_MODE_ON,
	WIFI_ON,
	WIFI_SCAN_ALWAYS_AVAILABLE,
	LOCATION_MODE,
	LOCATION_PROVIDERS_ALLOWED,
}
