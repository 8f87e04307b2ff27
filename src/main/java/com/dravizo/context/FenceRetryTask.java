/*
 * Deferred virtual-fence creation: run drops its own scheduledRetries entry, then calls
 * requestVirtualFence.
 */
package com.dravizo.context;

class FenceRetryTask implements Runnable
{
	final VirtualFenceManager owner;
	final FenceKey fence;

	FenceRetryTask(VirtualFenceManager owner, FenceKey fence)
	{
		this.owner = owner;
		this.fence = fence;
	}

	@Override
	public void run()
	{
		owner.scheduledRetries.remove(fence);
		owner.requestVirtualFence(fence);
	}
}
