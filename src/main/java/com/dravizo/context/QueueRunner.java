/*
 * Thread body for a WakefulTaskQueue; it only runs the queue's loop.
 */
package com.dravizo.context;

class QueueRunner implements Runnable
{
	final WakefulTaskQueue owner;

	QueueRunner(WakefulTaskQueue owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		owner.runLoop();
	}
}
