/*
 * Runnable that lets a session's delayed timeout task call NetworkSession.checkTimeout.
 */
package com.fenbetia.spi.network;

class CheckTimeoutRunnable implements Runnable {
	CheckTimeoutRunnable(NetworkSession session) {
		this.session = session;
	}

	@Override
	public void run() {
		session.checkTimeout();
	}

	final NetworkSession session;
}
