package com.dravizo.context;

class PurgeHistoryTask extends BoolTransactionTask
{
	PurgeHistoryTask(CampaignDatabase db, String timestampSql, int maxSize)
	{
		super(db);
		this.db = db;
		this.timestampSql = timestampSql;
		this.maxSize = maxSize;
	}

	@Override
	protected Boolean execute()
	{
		// timestampSql is spliced in as SQL text, so it must be a valid SQL expression.
		db.execSql("DELETE FROM A WHERE c < " + timestampSql);
		db.execSql("DELETE FROM B WHERE f < " + timestampSql);
		int historySize = db.countRows("A");
		int fenceHistorySize = db.countRows("B");
		// fence history may keep up to half of the allowed entries
		int purgeCount = Math.max(historySize - (maxSize - Math.min(fenceHistorySize, maxSize / 2)), 0);
		int purgeFence = Math.max(fenceHistorySize - (maxSize - (historySize - purgeCount)), 0);
		if (db.logger.isDebugEnabled())
		{
			db.logger.debug("purging " + purgeCount + " history entries with count at " + historySize);
			db.logger.debug("purging " + purgeFence + " fence history entries with count at " + fenceHistorySize);
		}
		db.deleteOldestRows("A", "c", purgeCount);
		db.deleteOldestRows("B", "f", purgeFence);
		return Boolean.valueOf(true);
	}

	final CampaignDatabase db;
	final String timestampSql;
	final int maxSize;
}
