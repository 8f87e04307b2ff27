/*
 * Local broadcast receiver that hands each completion intent for a running job to the job
 * service's onJobCompleted.
 */
package com.fenbetia.spi.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class JobCompletedReceiver extends BroadcastReceiver {
	JobCompletedReceiver(NetworkJobService owner) {
		super();
		service = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		service.onJobCompleted(intent);
	}

	final NetworkJobService service;
}
