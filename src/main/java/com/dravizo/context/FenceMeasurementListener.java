/*
 * Listens to the VirtualFenceManager's virtual tracker. An added context publishes the circle
 * stored for that fence. An update removes the virtual fence and attempts the exit.
 */
package com.dravizo.context;

import com.fenbetia.spi.Timestamp;

import java.util.Map;

class FenceMeasurementListener implements ContextListener
{
	final VirtualFenceManager owner;

	FenceMeasurementListener(VirtualFenceManager owner)
	{
		this.owner = owner;
	}

	@Override
	public void onContextAdded(FenceKey fenceKey, Timestamp ts, Map contextData)
	{
		// first measurement of a new virtual fence: report the stored circle
		Map buf = (Map) owner.pendingMeasurements.remove(fenceKey);

		// A missing entry means updateFenceLocation stored no circle for this key, or an earlier
		// add already consumed it, so nothing is published.
		if (buf == null)
		{
			owner.log.error("no measurements for virtual fence");
			return;
		}

		owner.virtualFenceManager.updateContext(fenceKey, buf);

		// report new measurement
		owner.eventSink.onUpdate(ContextUtils.setOf(new FenceKey[] { fenceKey }));
	}

	@Override
	public void onContextUpdated(FenceKey fenceKey, Timestamp ts, Map contextData)
	{
		// exited the virtual fence
		if (owner.log.isDebugEnabled())
		{
			owner.log.debug("got exit event for virtual fence " + fenceKey);
		}
		owner.virtualFenceManager.removeContext(fenceKey);
		owner.exitFence(fenceKey, ts, contextData);
	}
}
