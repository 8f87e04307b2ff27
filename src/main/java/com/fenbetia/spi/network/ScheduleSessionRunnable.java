/*
 * Runnable posted by NetworkSession.schedule so that scheduleSession registers the job later.
 */
package com.fenbetia.spi.network;

class ScheduleSessionRunnable implements Runnable {
	ScheduleSessionRunnable(NetworkSession session) {
		this.session = session;
	}

	@Override
	public void run() {
		session.scheduleSession();
	}

	final NetworkSession session;
}
