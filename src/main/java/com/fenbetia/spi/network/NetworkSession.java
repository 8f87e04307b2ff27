/*
 * Tracks one network session for a caller. schedule obtains a NetworkJobScheduler and posts
 * scheduleSession, which schedules a job and, if a timeout was given, arms a delayed timeout
 * check. onNetworkStart marks the session started and cancels the timeout, and a system stop
 * clears it through onNetworkStop. terminate or an expired timeout ends the session and terminates
 * its job. A non-null scheduler means a session exists; state is touched under the session lock,
 * while listener callbacks are posted to the executor or called outside the lock.
 */
package com.fenbetia.spi.network;

import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.DurationFormatter;
import com.fenbetia.spi.TaskScheduler;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.report.Logger;

public class NetworkSession implements NetworkJobListener {
	public NetworkSession(ContextSource context, NetworkSessionListener listener, String tag) {
		this.tag = tag;
		this.context = context;
		executor = TaskScheduler.obtain();
		this.listener = listener;
	}

	public synchronized void schedule(Long timeoutMillis) {
		// A second schedule while a session exists is ignored, including its timeout.
		if (hasSession()) {
			logger.debug("(%s) network session is already scheduled", tag);
		} else {
			scheduler = NetworkJobScheduler.obtain(context);
			logger.debug("(%s) scheduling a network session", tag);
			// The fields below are set after the post, but scheduleSession needs this same lock,
			// so it sees them.
			executor.post(tag + ".schedule", scheduleRunnable);
			this.timeoutMillis = timeoutMillis;
			awaitingSince = Timestamp.obtain();
		}
	}

	/**
	 * Terminate this network session, returns {@code true} if it was not
	 * terminated earlier.
	 */
	public boolean terminate() {
		final NetworkJobScheduler jobScheduler;
		final Integer job;
		synchronized (this) {
			if (!hasSession()) {
				return false;
			}
			// The scheduler and job ID are copied before clearing, so the job can still be
			// terminated after the lock is released.
			jobScheduler = scheduler;
			job = jobId;
			if (logger.isDebugEnabled()) {
				logger.debug("(%s) network session #%d terminated (%s)",
						tag, jobId, describeState());
			}
			jobId = null;
			cancelTimeout();
			scheduler = null;
			started = false;
			timeoutMillis = null;
			awaitingSince = null;
			runningSince = null;
		}
		// jobId is still null if the posted scheduleSession has not run yet, so there is no job to
		// terminate. Called without this lock: the scheduler calls into this session under its own.
		if (job != null) {
			jobScheduler.terminateJob(job);
		}
		return true;
	}

	@Override
	public void onNetworkStart() {
		synchronized (this) {
			if (logger.isDebugEnabled()) {
				logger.debug("(%s) onNetworkStart (%s)", tag, describeState());
			}
			started = true;
			runningSince = Timestamp.obtain();
			cancelTimeout();
		}
		executor.post(tag + ".onNetworkStart", new Runnable() {
			@Override
			public void run() {
				listener.onNetworkStart();
			}
		});
	}

	@Override
	public void onNetworkStop() {
		synchronized (this) {
			if (logger.isDebugEnabled()) {
				logger.debug("(%s) onNetworkStop (%s)", tag, describeState());
			}
			jobId = null;
			scheduler = null;
			started = false;
			awaitingSince = null;
			runningSince = null;
		}
		executor.post(tag + ".onNetworkStop", new Runnable() {
			@Override
			public void run() {
				listener.onNetworkStop();
			}
		});
	}

	public synchronized boolean hasSession() {
		return scheduler != null;
	}

	public synchronized boolean isNetworkStarted() {
		return started;
	}

	final synchronized void scheduleSession() {
		// scheduler is null when terminate or a system stop ran before this posted task.
		if (scheduler == null) {
			logger.error("(%s) no session to schedule", tag);
		} else {
			jobId = scheduler.scheduleJob(tag, this);
			if (jobId == null) {
				logger.error("(%s) failed to schedule a network session", tag);
				// terminate clears the session so hasSession turns false; jobId is null here, so
				// no job is terminated.
				terminate();
			} else if (isNetworkStarted()) {
				logger.debug("(%s) network session #%d started immediately", tag, jobId);
			} else {
				startTimeout();
				logger.debug("(%s) awaiting network session #%d", tag, jobId);
			}
		}
	}

	/**
	 * onTimeout is called outside the session lock, and only when this check itself ended the
	 * session.
	 */
	final void checkTimeout() {
		if (timeoutExpired()) {
			listener.onTimeout();
		}
	}

	/**
	 * @return {@code true} if the session was terminated by this timeout,
	 * {@code false} if the network has already started or there is no session
	 */
	private synchronized boolean timeoutExpired() {
		if (logger.isDebugEnabled()) {
			logger.debug("(%s) handleTimeout for #%d (%s)", tag, jobId, describeState());
		}
		if (isNetworkStarted()) {
			logger.debug("(%s) network session #%d has already started", tag, jobId);
			return false;
		} else {
			// terminate returns false if the session was already ended, so a timeout that arrives
			// after terminate does not fire onTimeout.
			return terminate();
		}
	}

	private void startTimeout() {
		// Cancelling first keeps at most one timeout task pending; a null timeoutMillis means the
		// session waits without a limit.
		cancelTimeout();
		if (timeoutMillis != null) {
			logger.debug("(%s) starting a timeout runnable for #%d with the timeout value: %s",
					tag, jobId, DurationFormatter.formatDuration(timeoutMillis));
			timeoutHandle = executor.postDelayed(
					tag + ".timeout", timeoutRunnable, timeoutMillis);
		}
	}

	private void cancelTimeout() {
		if (timeoutHandle != null) {
			executor.cancel(timeoutHandle);
			timeoutHandle = null;
		}
	}

	private String describeState() {
		// Awaiting spans awaitingSince to runningSince, or to now before the start; running spans
		// runningSince to now. Awaiting from t=0, started at t=3 s, now t=10 s gives 3 s awaiting
		// and 7 s running.
		return String.format(
				"awaiting: %s, running: %s",
				describeTimes(awaitingSince, runningSince),
				describeTimes(runningSince, null));
	}

	private static String describeTimes(Timestamp start, Timestamp finish) {
		if (start == null) {
			return "null";
		} else {
			final Timestamp now = finish == null ? Timestamp.obtain() : finish;
			return DurationFormatter.formatDuration(start.millisUntil(now));
		}
	}

	private NetworkJobScheduler scheduler;
	private final ContextSource context;
	final NetworkSessionListener listener;
	private final TaskScheduler executor;
	/**
	 * Set by onNetworkStart and cleared by terminate and onNetworkStop.
	 */
	private boolean started;
	private Timestamp awaitingSince;
	private Timestamp runningSince;
	private Integer jobId;
	private Long timeoutMillis;
	private Object timeoutHandle;
	private final Runnable scheduleRunnable = new ScheduleSessionRunnable(this);
	private final Runnable timeoutRunnable = new CheckTimeoutRunnable(this);
	private final Logger logger = Logger.forClass(getClass());
	private final String tag;
}
