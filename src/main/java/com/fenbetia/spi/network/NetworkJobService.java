/*
 * JobService that runs the jobs scheduled by JobSchedulerNetworkScheduler and talks to it through
 * local broadcasts. onStartJob keeps the JobParameters and broadcasts STARTED, and onStopJob drops
 * them and broadcasts STOPPED. A COMPLETED broadcast received while the service exists makes
 * onJobCompleted call jobFinished. Its own pendingJobs map holds only jobs the system has started
 * and not yet stopped or finished.
 */
package com.fenbetia.spi.network;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenbetia.obfuscation.NotObfuscated;
import com.fenbetia.spi.report.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * A pending job service.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
@NotObfuscated
public class NetworkJobService extends JobService {
	@Override
	public void onCreate() {
		logger = Logger.forClass(getClass());
		logger.debug("onCreate");
		final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		// The completion receiver lives from onCreate until onDestroy.
		manager.registerReceiver(jobReceiver, new IntentFilter("com.fenbetia.ACTION_NETWORK_COMPLETED"));
	}

	@Override
	public void onDestroy() {
		logger.debug("onDestroy");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(jobReceiver);
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		final int jobId = params.getJobId();
		if (logger.isDebugEnabled()) {
			logger.debug("(%s) job #%d started",
					JobSchedulerNetworkScheduler.getJobTag(params.getExtras()), jobId);
		}
		// A second start for an ID already held is not broadcast again.
		if (!pendingJobs.containsKey(jobId)) {
			pendingJobs.put(jobId, params);
			broadcastJobEvent("com.fenbetia.ACTION_NETWORK_STARTED", jobId);
		}
		// Returning true keeps the job running until onJobCompleted calls jobFinished.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		final int jobId = params.getJobId();
		if (logger.isDebugEnabled()) {
			logger.debug("(%s) job #%d stopped",
					JobSchedulerNetworkScheduler.getJobTag(params.getExtras()), jobId);
		}
		if (pendingJobs.containsKey(jobId)) {
			pendingJobs.remove(jobId);
			broadcastJobEvent("com.fenbetia.ACTION_NETWORK_STOPPED", jobId);
		}
		// Returning false asks the system not to reschedule the stopped job.
		return false;
	}

	final void onJobCompleted(Intent completed) {
		final int jobId = completed.getIntExtra("jobId", -1);
		final JobParameters params = pendingJobs.get(jobId);
		if (params == null) {
			logger.error("a non-existing job #%d completed", jobId);
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("(%s) job #%d completed",
						JobSchedulerNetworkScheduler.getJobTag(params.getExtras()), jobId);
			}
			// The entry is removed first, so a later stop or completion for this ID is ignored;
			// the false passed to jobFinished means no reschedule.
			pendingJobs.remove(jobId);
			/* Tells the system that this job has completed now. */
			jobFinished(params, false);
		}
	}

	private void broadcastJobEvent(String event, int jobId) {
		final Intent intent = new Intent(event);
		intent.putExtra("jobId", jobId);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private final BroadcastReceiver jobReceiver = new JobCompletedReceiver(this);
	private final Map<Integer, JobParameters> pendingJobs = new HashMap<>();
	private Logger logger;
}
