/*
 * Single-thread scheduler that holds a wake lock while running tasks and releases it while
 * waiting. post and postDelayed add a ScheduledTask to a priority queue and signal the loop
 * thread, which is launched by start. The loop runs a task due within 50 ms; otherwise it arms the
 * wake alarm for the head task and blocks until the alarm, a post or the abort signal. Queue
 * access is synchronized on this object, but tasks run outside that lock.
 */
package com.dravizo.context;

import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.DurationFormatter;
import com.fenbetia.spi.Stopwatch;
import com.fenbetia.spi.power.WakeAlarm;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.util.EventSelector;
import com.fenbetia.util.GuardedList;

import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

public class WakefulTaskQueue
{
	private final Logger log;
	private final WakeAlarm wakeLock;
	private final Thread thread;

	/**
	 * Contains all the tasks, the top task being due the soonest.
	 */
	private final PriorityQueue tasks;

	/**
	 * Signalled when the queue should abort.
	 */
	private final GuardedList abortSignal;

	/**
	 * Signalled when a task is posted, so the queue re-evaluates the current
	 * timer.
	 */
	private final GuardedList interruptSignal;

	/**
	 * Signals that are monitored by the queue.
	 */
	private final EventSelector waiter;

	public WakefulTaskQueue(ContextSource context, String name, int priority)
	{
		this.log = Logger.getLogger(getClass());

		final String threadName = String.format("%s.%s.", "com.dravizo.context",
				name);
		wakeLock = WakeAlarm.create(context, "WakefulTaskQueue." + name);
		thread = new Thread(new QueueRunner(this), threadName);
		thread.setPriority(priority);

		tasks = new PriorityQueue();
		abortSignal = new GuardedList();
		interruptSignal = new GuardedList();

		waiter = new EventSelector(wakeLock, abortSignal, interruptSignal);
	}

	private static double percent(long part, long total)
	{
		// A zero total returns 0 instead of dividing by zero; for example, 300 of 1200 ms gives
		// 25.0.
		return total == 0 ? 0 : ((double) part / total * 100.0);
	}

	private synchronized void removeHead(ScheduledTask task)
	{
		ScheduledTask top = peekTask();
		if (top == null)
		{
			return;
		}

		// The task ran outside the lock, so a cancel or an earlier post may have changed the head.
		// The code polls only if this task is still the top; otherwise it removes by equality,
		// which does nothing if the task was cancelled.
		if (top.equals(task))
		{
			tasks.poll();
		}
		else
		{
			tasks.remove(task);
		}
	}

	private synchronized boolean hasPendingTasks()
	{
		int pending = tasks.size();

		if (log.isDebugEnabled())
		{
			log.debug("remaining tasks: " + pending);
		}

		return pending > 0;
	}

	private synchronized ScheduledTask peekTask()
	{
		return (ScheduledTask) tasks.peek();
	}

	/**
	 * Runs the task queue loop.
	 */

	final void runLoop()
	{
		Stopwatch tm = Stopwatch.start();

		log.debug("started");
		wakeLock.acquire();
		try
		{
			for (;;)
			{
				long waitDelay = 0;

				if (hasPendingTasks())
				{
					final Stopwatch now = Stopwatch.start();
					final ScheduledTask nearestTask = peekTask();
					if (nearestTask == null)
					{
						// A cancel on another thread can empty the queue between the size check
						// and the peek, so the loop starts over.
						continue;
					}
					waitDelay = nearestTask.remainingMillis(now);

					if (log.isDebugEnabled())
					{
						log.debug("closest task is within: "
								+ DurationFormatter.formatDuration(waitDelay));
					}

					// Tasks already past due (negative delay) or due within 50 ms run now instead
					// of arming a very short alarm.
					if (waitDelay <= 50)
					{
						if (log.isDebugEnabled())
						{
							log.debug("executing: " + nearestTask);
						}

						nearestTask.task.run();

						if (log.isDebugEnabled())
						{
							final Stopwatch end = Stopwatch.start();
							log.debug("took %s (%s in sleep): %s",
									DurationFormatter.formatDuration(end
											.elapsedRealtimeSince(now)),
									DurationFormatter.formatDuration(end
											.driftSince(now)), nearestTask);
						}

						// The entry stays queued while it runs, so a cancel issued during the run
						// leaves removeHead nothing to remove.
						removeHead(nearestTask);
						continue;
					}

					if (log.isDebugEnabled())
					{
						log.debug("scheduling a wake lock after: %s",
								DurationFormatter.formatDuration(waitDelay));
					}

					wakeLock.scheduleAlarm(waitDelay);
				}

				if (log.isDebugEnabled())
				{
					if (waitDelay > 0)
					{
						log.debug("waiting for: "
								+ DurationFormatter.formatDuration(waitDelay));
					}
					else
					{
						log.debug("waiting");
					}
				}

				// wait for alarm/interruption
				final Stopwatch waitStart = Stopwatch.start();
				final List events;

				// The lock is released only around the wait and reacquired right after, so tasks
				// run while it is held.
				wakeLock.release();
				// Reaching here with zero delay means the queue was empty, so the wait has no
				// timeout and ends on a post or abort.
				if (waitDelay > 0)
				{
					events = waiter.select(waitDelay);
				}
				else
				{
					events = waiter.select();
				}
				wakeLock.acquire();

				if (log.isDebugEnabled())
				{
					if (events.contains(interruptSignal))
					{
						log.debug("interrupted");
					}

					if (events.contains(wakeLock))
					{
						log.debug("woke up by alarm");
					}

					if (events.contains(abortSignal))
					{
						log.debug("aborted");
					}

					Stopwatch now = Stopwatch.start();
					final long realtime = now.elapsedRealtimeSince(waitStart);
					final long sleeptime = now.driftSince(waitStart);
					log.debug("waited %s, slept %s (%.2f%%)",
							DurationFormatter.formatDuration(realtime),
							DurationFormatter.formatDuration(sleeptime),
							percent(sleeptime, realtime));
					final long totalRealtime = now.elapsedRealtimeSince(tm);
					final long totalUptime = now.uptimeSince(tm);
					final long totalSleeptime = now.driftSince(tm);
					log.debug("total: %s realtime, %s uptime, %s sleep (%.2f%%)",
							DurationFormatter.formatDuration(totalRealtime),
							DurationFormatter.formatDuration(totalUptime),
							DurationFormatter.formatDuration(totalSleeptime),
							percent(totalSleeptime, totalRealtime));

				}

				if (events.contains(abortSignal))
				{
					return;
				}
			}
		}
		catch (InterruptedException e)
		{
			log.debug("thread interrupted");
		}
		finally
		{
			// Also reached when a task throws, because tasks run inside this try; after that, the
			// thread has ended.
			wakeLock.destroy();
			log.debug("done");
		}
	}

	public void start()
	{
		log.debug("starting");
		thread.start();
	}

	/**
	 * Removes every entry whose runnable equals the given one. A task that is already running
	 * still completes its run.
	 */
	public synchronized void cancel(Runnable runnable)
	{
		for (Iterator i = tasks.iterator(); i.hasNext();)
		{
			ScheduledTask task = (ScheduledTask) i.next();

			if (task.matches(runnable))
			{
				if (log.isDebugEnabled())
				{
					log.debug("removing: " + task);
				}
				i.remove();
			}
		}
	}

	public void post(String label, Runnable task)
	{
		postDelayed(label, task, 0);
	}

	public synchronized void postDelayed(String label, Runnable task,
			long nowait)
	{
		// Posts before start, or after the loop has ended, are dropped with a warning.
		if (!thread.isAlive())
		{
			log.warn("posted to a dead queue");
			return;
		}

		// The due time is absolute: a 5000 ms delay posted at elapsed time 1000 is due at 6000.
		final ScheduledTask scheduledTask = new ScheduledTask(this, task,
				label, Stopwatch.start().getElapsedRealtime() + nowait);

		if (log.isDebugEnabled())
		{
			log.debug("posting: " + scheduledTask);
		}

		tasks.add(scheduledTask);
		interruptSignal.notifyListener();
	}
}
