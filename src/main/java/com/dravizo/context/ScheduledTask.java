/*
 * One entry in a WakefulTaskQueue's priority queue: a runnable, a label and an absolute due time
 * on the elapsed-realtime clock. Ordering by due time keeps the soonest task at the head.
 * remainingMillis tells the loop how long to wait.
 */
package com.dravizo.context;

import com.fenbetia.spi.Stopwatch;

import java.util.Date;
import java.util.Locale;

class ScheduledTask implements Comparable
{
	final WakefulTaskQueue owner;
	final Runnable task;

	private final String name;
	private final long dueTime;

	ScheduledTask(WakefulTaskQueue owner, Runnable task, String name,
			long dueTime)
	{
		this.owner = owner;
		this.task = task;
		this.name = name;
		this.dueTime = dueTime;
	}

	public int compareDue(ScheduledTask other)
	{
		if (dueTime < other.dueTime)
		{
			return -1;
		}

		if (dueTime > other.dueTime)
		{
			return 1;
		}

		return 0;
	}

	/**
	 * @param now
	 *            the current time
	 * @return negative if past due, positive millis until it is due, 0 if it
	 *         should right now
	 */
	long remainingMillis(Stopwatch now)
	{
		return dueTime - now.getElapsedRealtime();
	}

	boolean matches(Runnable callback)
	{
		// Only the runnable is compared, so cancel removes every entry posted with that runnable,
		// whatever its due time.
		return task.equals(callback);
	}

	@Override
	public int compareTo(Object o)
	{
		return compareDue((ScheduledTask) o);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		final ScheduledTask that = (ScheduledTask) o;

		if (!(task.equals(that.task) && dueTime == that.dueTime))
		{
			return false;
		}

		return true;
	}

	@Override
	public String toString()
	{
		// Shows the due time as wall-clock time, for example 90000 ms left prints now plus ninety
		// seconds.
		final long remainingDelay = remainingMillis(Stopwatch.start());
		return String.format(Locale.US, "%1$s[@%2$tH:%2$tM:%2$tS]", name,
				new Date(System.currentTimeMillis() + remainingDelay));
	}
}
