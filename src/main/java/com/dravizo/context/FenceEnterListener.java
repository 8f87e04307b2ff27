/*
 * Relays spatial tracker events to its VirtualFenceManager. An added context starts enter
 * confirmation and reporting. An update cancels pending virtual-fence work, releases the filter
 * and attempts the exit.
 */
package com.dravizo.context;

import com.fenbetia.spi.Timestamp;

import java.util.Map;

class FenceEnterListener implements ContextListener
{
	final VirtualFenceManager owner;

	FenceEnterListener(VirtualFenceManager owner)
	{
		this.owner = owner;
	}

	@Override
	public void onContextAdded(FenceKey key, Timestamp ts, Map contextData)
	{
		owner.onEntered(key, ts);
		owner.handleEntry(key, ts, contextData);
	}

	@Override
	public void onContextUpdated(FenceKey key, Timestamp ts, Map contextData)
	{
		owner.cancelPending(key);
		owner.filterManager.release(key);
		owner.exitFence(key, ts, contextData);
	}
}
