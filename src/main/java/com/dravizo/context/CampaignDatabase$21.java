package com.dravizo.context;

class CampaignDatabase$21 extends CampaignDatabase.BoolTransactionTask
{
	final CampaignDatabase db;
	final FenceKey fence;
	final String source;
	final long timestamp;
	final boolean notify;

	CampaignDatabase$21(CampaignDatabase db, FenceKey fence, String source, long timestamp, boolean notify)
	{
		super(db);
		this.db = db;
		this.fence = fence;
		this.source = source;
		this.timestamp = timestamp;
		this.notify = notify;
	}

	@Override
	protected Boolean runInTransaction()
	{
		// Records nothing and returns false for a campaign that is not monitored.
		if (!db.isMonitoringCampaign(fence.campaign))
		{
			return Boolean.valueOf(false);
		}
		// The measurements column is reset to an empty string, and a replaced row loses its
		// earlier measurements.
		db.database.execSQL("INSERT OR REPLACE INTO TriggeredFences " + "   (fenceID, campaignID, eventType, source, timestamp, measurements)" + " VALUES " + "   (?, (SELECT id FROM Campaigns WHERE name = ?), ?, ?, " + CampaignDatabase.toDatetimeSql("?") + ", '')", 
				new String[] { String.valueOf(fence.fenceId), String.valueOf(fence.campaign), String.valueOf(fence.event), 
                        String.valueOf(source), String.valueOf(timestamp) });
		// Only notifying triggers open a visit. The purges then keep visits within their count and
		// age limits.
		if (notify)
		{
			db.insertVisitEnter(fence, timestamp);
			db.purgeVisitsOverEntryLimit();
			db.purgeOldVisitsByTime();
		}
		return Boolean.valueOf(true);
	}
}
