package com.dravizo.context;

import android.database.sqlite.SQLiteStatement;

class HistoryThresholdTask extends DbWriteTask
{
	HistoryThresholdTask(CampaignDatabase db, long timestamp, int maxCount)
	{
		super(db);
		this.db = db;
		this.timestamp = timestamp;
		this.maxCount = maxCount;
	}

	@Override
	protected Boolean compute()
	{
		// True when either table has a row at or before timestamp, or their combined row count
		// reaches maxCount. The same timestamp binds both comparisons. The values are bound as
		// integers: bound as text, maxCount would sort above every count.
		String needsPurgeSql = "SELECT EXISTS (SELECT 1 FROM A " + "               WHERE c <= " + CampaignDatabase.epochToSql("?") + ")" + "    OR EXISTS (SELECT 1 FROM B " + "               WHERE f <= " + CampaignDatabase.epochToSql("?") + ")" + "    OR (SELECT count(*) FROM A) + " + "      (SELECT count(*) FROM B) >= ?";
		SQLiteStatement rows = db.database.compileStatement(needsPurgeSql);
		try
		{
			rows.bindLong(1, timestamp);
			rows.bindLong(2, timestamp);
			rows.bindLong(3, maxCount);
			return Boolean.valueOf(rows.simpleQueryForLong() > 0);
		}
		finally
		{
			rows.close();
		}
	}

	final CampaignDatabase db;
	final long timestamp;
	final int maxCount;
}
