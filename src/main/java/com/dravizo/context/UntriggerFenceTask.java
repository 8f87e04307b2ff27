package com.dravizo.context;

class UntriggerFenceTask extends BoolTransactionTask
{
	final CampaignDatabase db;
	final FenceKey fence;
	final String source;
	final boolean notify;
	final long timestamp;
	final boolean keepEntries;

	UntriggerFenceTask(CampaignDatabase db, FenceKey fence, String source, boolean notify, long timestamp, boolean keepEntries)
	{
		super(db);
		this.db = db;
		this.fence = fence;
		this.source = source;
		this.notify = notify;
		this.timestamp = timestamp;
		this.keepEntries = keepEntries;
	}

	@Override
	protected Boolean execute()
	{
		// Returns false if the fence is not triggered for this source. The trigger row is deleted
		// first. Notifying exits then record history, and keepEntries stamps visit exits with the
		// same timestamp.
		FenceFacet pendingExit = db.loadTriggeredFence(fence, source);
		if (pendingExit == null)
		{
            db.logger.error("tried to untrigger fence that isn't triggered: " + fence + " for source: " + source);
			return Boolean.valueOf(false);
		}
		db.deleteTriggeredFence(pendingExit, source);
		if (notify)
		{
			db.recordFenceExit(pendingExit, timestamp);
			db.purgeOldVisitsByTime();
		}
		if (keepEntries)
		{
			db.updateVisitExits(pendingExit, timestamp);
		}
		return Boolean.valueOf(true);
	}
}
