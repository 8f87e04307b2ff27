/*
 * Content observer that turns each settings URI change into a SettingKey and reports it to its
 * ContentSettingsMonitor.
 */
package com.fenbetia.spi.settings;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

class SettingObserver extends ContentObserver {
	SettingObserver(ContentSettingsMonitor monitor, Handler handler) {
		super(handler);
		this.monitor = monitor;
	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {
		// The last URI segment is the setting name; a name parseSettingName does not map makes it
		// throw.
		final String settingName = uri.getLastPathSegment();
		if (settingName != null) {
			monitor.onSettingChanged(ContentSettingsMonitor.parseSettingName(settingName));
		}
	}

	final ContentSettingsMonitor monitor;
}
