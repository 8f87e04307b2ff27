package com.dravizo.context;

class TriggerFenceTask extends BoolTransactionTask
{
	final CampaignDatabase db;
	final FenceKey fence;
	final String source;
	final long timestamp;
	final boolean notify;

	TriggerFenceTask(CampaignDatabase db, FenceKey fence, String source, long timestamp, boolean notify)
	{
		super(db);
		this.db = db;
		this.fence = fence;
		this.source = source;
		this.timestamp = timestamp;
		this.notify = notify;
	}

	@Override
	protected Boolean execute()
	{
		// Records nothing and returns false for a campaign that is not monitored.
		if (!db.isMonitoring(fence.campaign))
		{
			return Boolean.valueOf(false);
		}
		// The measurements column is reset to an empty string, and a replaced row loses its
		// earlier measurements.
		db.database.execSQL("INSERT OR REPLACE INTO TriggeredFences " + "   (fenceID, campaignID, eventType, source, timestamp, measurements)" + " VALUES " + "   (?, (SELECT id FROM Campaigns WHERE name = ?), ?, ?, " + CampaignDatabase.epochToSql("?") + ", '')", 
				new String[] { String.valueOf(fence.fenceId), String.valueOf(fence.campaign), String.valueOf(fence.event), 
                        String.valueOf(source), String.valueOf(timestamp) });
		// Only notifying triggers open a visit. The purges then keep visits within their count and
		// age limits.
		if (notify)
		{
			db.insertVisitEnter(fence, timestamp);
			db.purgeOldVisitsByEntryLimit();
			db.purgeOldVisitsByTime();
		}
		return Boolean.valueOf(true);
	}
}
