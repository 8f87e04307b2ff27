/*
 * Abstract reader and watcher of device settings that extends Notifier. create returns a new
 * ContentSettingsMonitor unless the static instance is set, in which case that instance builds the
 * monitor through createMonitor.
 */
package com.fenbetia.spi.settings;

import com.fenbetia.spi.ContextSource;
import com.fenbetia.util.Notifier;

import java.util.Set;

public abstract class SettingsMonitor extends Notifier {
	protected abstract SettingsMonitor createMonitor(ContextSource context);

	public abstract String readValue(SettingKey setting);
	public abstract void start(Set<SettingKey> monitoredSettings);
	public abstract void stop();

	public static SettingsMonitor create(ContextSource context) {
		return instance == null
				? new ContentSettingsMonitor(context)
				: instance.createMonitor(context);
	}

	private static SettingsMonitor instance;
}
