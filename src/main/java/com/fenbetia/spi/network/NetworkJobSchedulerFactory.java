package com.fenbetia.spi.network;

import com.fenbetia.spi.ContextSource;
import com.fenbetia.wps.WpsConfig;

public final class NetworkJobSchedulerFactory {
	/**
	 * @param context context source
	 * @return either an instance of {@link JobSchedulerNetworkScheduler}
	 * or {@link WakeLockTaskScheduler}
	 */
	public static NetworkJobScheduler create(ContextSource context) {
		// Forcing network in the background selects the wake-lock scheduler; otherwise
		// JobScheduler is used. Both are obtained through getInstance.
		return WpsConfig.shouldForceNetworkInBackground()
				? WakeLockTaskScheduler.getInstance(context)
				: JobSchedulerNetworkScheduler.getInstance(context);
	}
}
