/*
 * Reads and watches device settings through the ContentResolver. Each SettingKey maps to a name
 * and a scope, which select the Global, System or Secure table for both reads and observer URIs.
 * start registers one shared observer on each setting URI. Its changes come back through
 * SettingObserver to onSettingChanged, which adds the key to changedSettings and notifies
 * listeners. stop removes all these registrations at once. Reads and changes are also recorded to
 * Diagnostics when it is enabled.
 */
package com.fenbetia.spi.settings;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.report.ReportJson;
import com.fenbetia.util.Pair;

import java.util.HashSet;
import java.util.Set;

public class ContentSettingsMonitor extends SettingsMonitor {
	public ContentSettingsMonitor(ContextSource context) {
		// The ContextSource must be a ContextHolder, or the cast throws.
		resolver = ((ContextHolder) context).getContext().getContentResolver();
	}

	@Override
	protected SettingsMonitor createMonitor(ContextSource context) {
		return new ContentSettingsMonitor(context);
	}

	@Override
	public String readValue(SettingKey setting) {
		final String value;
		final Pair<String, SettingScope> info = getSettingInfo(setting);
		switch (info.second) {
		case GLOBAL:
			// Settings.Global exists only from Jelly Bean MR1; on earlier versions the same names
			// are read from Settings.System.
			if (isJellyBeanMr1OrLater()) {
				value = Settings.Global.getString(resolver, info.first);
			} else {
				value = Settings.System.getString(resolver, info.first);
			}
			break;
		case SECURE:
			value = Settings.Secure.getString(resolver, info.first);
			break;
		default:
			value = null;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("read string value %s: %s", setting, value);
		}
		if (Diagnostics.isEnabled()) {
			Diagnostics.record(ReportJson.deviceSettingRead(setting.toString(), value));
		}
		return value;
	}

	@Override
	public synchronized void start(Set<SettingKey> monitoredSettings) {
		// stop clears earlier registrations, so calling start again replaces the watched set
		// instead of adding to it.
		stop();
		changedSettings.clear();
		for (SettingKey setting : monitoredSettings) {
			// false means only the exact setting URI is watched, not the URIs below it.
			resolver.registerContentObserver(getSettingUri(setting), false, observer);
		}
		monitoring = true;
		if (logger.isDebugEnabled()) {
			logger.debug("started monitoring for: " + monitoredSettings);
		}
	}

	@Override
	public synchronized void stop() {
		if (monitoring) {
			resolver.unregisterContentObserver(observer);
			monitoring = false;
			logger.debug("stopped monitoring");
		}
	}

	/**
	 * changedSettings is a set, so repeated changes of one key are kept once until the next start
	 * clears them.
	 */
	final synchronized void onSettingChanged(SettingKey setting) {
		if (logger.isDebugEnabled()) {
			logger.debug("value %s changed", setting);
		}
		if (Diagnostics.isEnabled()) {
			Diagnostics.record(ReportJson.deviceSettingChangedReport(setting.toString()));
		}
		changedSettings.add(setting);
		notifyListener();
	}

	/**
	 * Maps a setting name from a change URI back to its key, the inverse of getSettingInfo; any
	 * other name throws IllegalArgumentException.
	 */
	static SettingKey parseSettingName(String setting) {
		switch (setting) {
		case Settings.Global.AIRPLANE_MODE_ON:
			return SettingKey.AIRPLANE_MODE_ON;
		case Settings.Global.WIFI_ON:
			return SettingKey.WIFI_ON;
		case "wifi_scan_always_enabled":
			return SettingKey.WIFI_SCAN_ALWAYS_AVAILABLE;
		case Settings.Secure.LOCATION_PROVIDERS_ALLOWED:
			return SettingKey.LOCATION_PROVIDERS_ALLOWED;
		case Settings.Secure.LOCATION_MODE:
			return SettingKey.LOCATION_MODE;
		default:
			throw new IllegalArgumentException("unrecognized setting: " + setting);
		}
	}

	private static Pair<String, SettingScope> getSettingInfo(SettingKey setting) {
		switch (setting) {
		case AIRPLANE_MODE_ON:
			return Pair.of(Settings.Global.AIRPLANE_MODE_ON, SettingScope.GLOBAL);
		case WIFI_ON:
			return Pair.of(Settings.Global.WIFI_ON, SettingScope.GLOBAL);
		case WIFI_SCAN_ALWAYS_AVAILABLE:
			return Pair.of("wifi_scan_always_enabled", SettingScope.GLOBAL);
		case LOCATION_MODE:
			return Pair.of(Settings.Secure.LOCATION_MODE, SettingScope.SECURE);
		case LOCATION_PROVIDERS_ALLOWED:
			return Pair.of(Settings.Secure.LOCATION_PROVIDERS_ALLOWED, SettingScope.SECURE);
		default:
			throw new IllegalArgumentException("unrecognized setting: " + setting);
		}
	}

	@SuppressWarnings("deprecation")
	private static Uri getSettingUri(SettingKey setting) {
		final Uri uri;
		final Pair<String, SettingScope> info = getSettingInfo(setting);
		switch (info.second) {
		case GLOBAL:
			if (isJellyBeanMr1OrLater()) {
				uri = Settings.Global.getUriFor(info.first);
			} else {
				uri = Settings.System.getUriFor(info.first);
			}
			break;
		case SECURE:
			uri = Settings.Secure.getUriFor(info.first);
			break;
		default:
			throw new IllegalArgumentException("unrecognized setting: " + setting);
		}
		return uri;
	}

	private static boolean isJellyBeanMr1OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	/**
	 * With a null handler, onChange is called directly on the thread that delivers the change
	 * rather than through a Handler's looper.
	 */
	private final ContentObserver observer = new SettingObserver(this, null);
	private final Logger logger = Logger.forClass(getClass());
	private final ContentResolver resolver;
	private boolean monitoring;
	private Set<SettingKey> changedSettings = new HashSet<>();
}
