package com.dravizo.context;

import android.database.Cursor;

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
		// reaches maxCount. The same timestamp binds both comparisons. rawQuery binds text, which
		// SQLite orders above every number, so maxCount is cast back to an integer.
		String needsPurgeSql = "SELECT EXISTS (SELECT 1 FROM A " + "               WHERE c <= " + CampaignDatabase.epochToSql("?") + ")" + "    OR EXISTS (SELECT 1 FROM B " + "               WHERE f <= " + CampaignDatabase.epochToSql("?") + ")" + "    OR (SELECT count(*) FROM A) + " + "      (SELECT count(*) FROM B) >= CAST(? AS INTEGER)";
		Cursor rows = db.database.rawQuery(needsPurgeSql, new String[]
		{
				String.valueOf(timestamp), String.valueOf(timestamp), String.valueOf(maxCount)
		});
		try
		{
			rows.moveToNext();
			return Boolean.valueOf(rows.getInt(0) > 0);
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
