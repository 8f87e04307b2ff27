/*
 * Runs jobs that need a network through the platform JobScheduler and relays their start and stop
 * to per-job listeners. scheduleJob registers a job for NetworkJobService and records its tag and
 * listener. The service's STARTED and STOPPED local broadcasts reach onJobEvent through
 * JobEventReceiver, which calls onNetworkStart or onNetworkStop on the listener. terminateJob
 * cancels a job that has not started, or broadcasts COMPLETED for a running one so the service can
 * finish it. pendingJobs and runningJobs are guarded by the instance lock, and the event receiver
 * stays registered only while some job is pending.
 */
package com.fenbetia.spi.network;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PersistableBundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.util.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobSchedulerNetworkScheduler extends NetworkJobScheduler {
	/**
	 * Lazily creates the single instance under the class lock; later calls ignore their context
	 * argument.
	 */
	public static synchronized NetworkJobScheduler getInstance(ContextSource context) {
		if (instance == null) {
			instance = new JobSchedulerNetworkScheduler(context);
		}
		return instance;
	}

	private JobSchedulerNetworkScheduler(ContextSource context) {
		// The ContextSource must be a ContextHolder, or the cast throws ClassCastException.
		this.context = ((ContextHolder) context).getContext();
		jobScheduler = (JobScheduler) this.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		pendingJobs = new HashMap<>();
		runningJobs = new HashSet<>();
		/**
		 * Cancel outstanding jobs of this service.
		 */
		cancelOutstandingJobs();
	}

	@Override
	public synchronized Integer scheduleJob(String tag, NetworkJobListener listener) {
		// Picks an ID not used by any job the system already holds for this app; null means the ID
		// range is exhausted.
		final Integer jobId = nextJobId();
		if (jobId == null) {
			return null;
		}
		final PersistableBundle extras = new PersistableBundle();
		extras.putString("jobTag", tag);
		final JobInfo job = new JobInfo.Builder(jobId, getServiceComponent())
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
				.setExtras(extras)
				.build();
		logger.debug("(%s) scheduling a new job #%d", tag, jobId);
		// The receiver is registered before scheduling so it is listening when the service's
		// STARTED broadcast arrives. onJobEvent takes this same lock, so it cannot look up the job
		// before the put below.
		registerReceiver();
		if (jobScheduler.schedule(job) != JobScheduler.RESULT_SUCCESS) {
			logger.error("(%s) failed to schedule a network job", tag);
			unregisterReceiver();
			return null;
		}
		pendingJobs.put(jobId, Pair.of(tag, listener));
		if (logger.isDebugEnabled()) {
			logger.debug("pending jobs now: " + pendingJobs.size());
		}
		return jobId;
	}

	@Override
	public synchronized void terminateJob(int jobId) {
		// An absent job was never scheduled, was already terminated, or was already removed by
		// stopJob after a system stop.
		final Pair<String, NetworkJobListener> job = pendingJobs.get(jobId);
		if (job == null) {
			if (logger.isErrorEnabled()) {
				logger.error("attempted to terminate a non-existing job #" + jobId);
			}
		} else {
			final String tag = job.first;
			// NetworkJobService finishes a running job: it listens for COMPLETED and calls
			// jobFinished. A job that never started is simply cancelled in JobScheduler.
			if (runningJobs.contains(jobId)) {
				if (logger.isDebugEnabled()) {
					logger.debug("(%s) completing an active job #%d", tag, jobId);
				}
				runningJobs.remove(jobId);
				Intent event = new Intent("com.fenbetia.ACTION_NETWORK_COMPLETED");
				event.putExtra("jobId", jobId);
				LocalBroadcastManager.getInstance(context).sendBroadcast(event);
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("(%s) canceling a pending job #%d", tag, jobId);
				}
				jobScheduler.cancel(jobId);
			}
			// The removal must come before unregisterReceiver, since that only unregisters once
			// pendingJobs is empty.
			pendingJobs.remove(jobId);
			if (logger.isDebugEnabled()) {
				logger.debug("pending jobs now: " + pendingJobs.size());
			}
			unregisterReceiver();
		}
	}

	@Override
	public Object clone() {
		return getDelegate();
	}

	@Override
	public NetworkJobScheduler getDelegate() {
		return null;
	}

	static String getJobTag(PersistableBundle extras) {
		return extras == null ? null : extras.getString("jobTag");
	}

	final synchronized void onJobEvent(Intent event) {
		// A missing extra gives -1, which nextJobId never hands out, so such an event falls into
		// the already-removed branch.
		final int jobId = event.getIntExtra("jobId", -1);
		final String action = event.getAction();
		logger.debug("received %s for job #%d", action, jobId);
		final Pair<String, NetworkJobListener> job = pendingJobs.get(jobId);
		if (job == null) {
			logger.debug("job #%d has already been removed", jobId);
		} else if (action.equals("com.fenbetia.ACTION_NETWORK_STARTED")) {
			startJob(jobId, job);
		} else if (action.equals("com.fenbetia.ACTION_NETWORK_STOPPED")) {
			stopJob(jobId, job);
		} else {
			logger.error("unknown action");
		}
	}

	/**
	 * Cancels every job the system still holds for NetworkJobService, since a fresh instance has
	 * no listeners to match them to.
	 */
	private void cancelOutstandingJobs() {
		final ComponentName current = getServiceComponent();
		final List<JobInfo> allJobs = jobScheduler.getAllPendingJobs();
		for (JobInfo job : allJobs) {
			if (job.getService().equals(current)) {
				final int jobId = job.getId();
				if (logger.isDebugEnabled()) {
					logger.debug("(%s) canceling outstanding job #%d",
							getJobTag(job.getExtras()), jobId);
				}
				jobScheduler.cancel(jobId);
			}
		}
	}

	private void startJob(int jobId, Pair<String, NetworkJobListener> job) {
		// A repeated STARTED for the same ID is ignored, so the listener sees onNetworkStart once
		// per job; it is called while this scheduler's lock is held.
		if (runningJobs.contains(jobId)) {
			logger.warn("(%s) job #%d is already started", job.first, jobId);
		} else {
			logger.debug("(%s) job #%d started", job.first, jobId);
			runningJobs.add(jobId);
			job.second.onNetworkStart();
		}
	}

	private void registerReceiver() {
		if (!receiverRegistered) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.fenbetia.ACTION_NETWORK_STARTED");
			filter.addAction("com.fenbetia.ACTION_NETWORK_STOPPED");
			LocalBroadcastManager.getInstance(context).registerReceiver(jobEventReceiver, filter);
			receiverRegistered = true;
		}
	}

	private void unregisterReceiver() {
		if (receiverRegistered && pendingJobs.isEmpty()) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(jobEventReceiver);
			receiverRegistered = false;
		}
	}

	private void stopJob(int jobId, Pair<String, NetworkJobListener> job) {
		// A STOPPED for a job that never started is only logged, and the job stays pending.
		if (!runningJobs.contains(jobId)) {
			logger.warn("(%s) job #%d is already stopped", job.first, jobId);
		} else {
			logger.debug("(%s) job #%d stopped", job.first, jobId);
			runningJobs.remove(jobId);
			// Unlike terminateJob, this drops the job without cancel or COMPLETED, because the
			// system has already stopped it and the service has already forgotten its parameters.
			pendingJobs.remove(jobId);
			unregisterReceiver();
			job.second.onNetworkStop();
		}
	}

	/**
	 * This method obtains an unused job ID to schedule a new job.
	 * @return a job ID; {@code null} in case of job ID overflow
	 */
	private Integer nextJobId() {
		// Walks the sorted occupied IDs upward from a fixed base and bumps the candidate on each
		// hit. For example, with base, base+1 and base+3 occupied, the result is base+2.
		long newJobId = 1610547200L;
		SortedSet<Integer> pendingJobIds = getPendingJobIds();
		for (int occupiedId : pendingJobIds) {
			if (newJobId == occupiedId) {
				if (logger.isDebugEnabled()) {
					logger.debug("job " + newJobId + " is already occupied");
				}
				++newJobId;
			}
		}
		// The candidate is a long, so going past Integer.MAX_VALUE is detected instead of wrapping
		// to a negative int.
		if (newJobId > Integer.MAX_VALUE) {
			if (logger.isErrorEnabled()) {
				logger.error("job id overflow: " + newJobId);
			}
			return null;
		}
		return (int) newJobId;
	}

	/**
	 * A TreeSet yields IDs in ascending order, which the single pass in nextJobId relies on.
	 */
	private SortedSet<Integer> getPendingJobIds() {
		SortedSet<Integer> pendingJobIds = new TreeSet<>();
		final List<JobInfo> pendingJobs = jobScheduler.getAllPendingJobs();
		for (JobInfo job : pendingJobs) {
			pendingJobIds.add(job.getId());
		}
		return pendingJobIds;
	}

	private ComponentName getServiceComponent() {
		return new ComponentName(context, NetworkJobService.class);
	}

	private static NetworkJobScheduler instance;
	private final BroadcastReceiver jobEventReceiver = new JobEventReceiver(this);
	private final Context context;
	private final JobScheduler jobScheduler;
	private final Map<Integer, Pair<String, NetworkJobListener>> pendingJobs;
	/**
	 * IDs of the jobs that are currently running.
	 */
	private final Set<Integer> runningJobs;
	private final Logger logger = Logger.forClass(getClass());
	/**
	 * Tracks whether jobEventReceiver is registered, so register and unregister calls stay paired.
	 */
	private boolean receiverRegistered;
}
