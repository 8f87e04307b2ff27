/*
 * Local broadcast receiver that forwards the job service's started and stopped intents to the
 * scheduler's onJobEvent, which matches them to pending jobs.
 */
package com.fenbetia.spi.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class JobEventReceiver extends BroadcastReceiver {
	JobEventReceiver(JobSchedulerNetworkScheduler scheduler) {
		super();
		this.scheduler = scheduler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		scheduler.onJobEvent(intent);
	}

	final JobSchedulerNetworkScheduler scheduler;
}
