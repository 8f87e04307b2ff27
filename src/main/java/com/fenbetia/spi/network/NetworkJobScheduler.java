package com.fenbetia.spi.network;

import com.fenbetia.spi.ContextSource;

public abstract class NetworkJobScheduler {
	/**
	 * @param tag job tag
	 * @param listener a callback to be notified of the job result
	 * @return a job ID, which can be later used to terminate a job,
	 * or {@code null} if the job could not be scheduled
	 */
	public abstract Integer scheduleJob(String tag, NetworkJobListener listener);
	/**
	 * Ends a job by ID, whether it is running or still waiting for network.
	 */
	public abstract void terminateJob(int jobId);

	public abstract NetworkJobScheduler getDelegate();

	/**
	 * With no instance set, the factory picks the implementation.
	 */
	public static NetworkJobScheduler obtain(ContextSource context) {
		return instance == null ? NetworkJobSchedulerFactory.create(context) : instance.getDelegate();
	}

	@Override
	public Object clone() {
		return getDelegate();
	}

	private static NetworkJobScheduler instance;
}
