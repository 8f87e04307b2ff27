package com.dravizo.context;

import android.database.Cursor;

class CampaignDatabase$22 extends CampaignDatabase.DbWriteTask
{
	CampaignDatabase$22(CampaignDatabase db, long timestamp, int maxCount)
	{
		super(db);
		this.db = db;
		this.timestamp = timestamp;
		this.maxCount = maxCount;
	}

	@Override
	protected Boolean execute()
	{
		// True when either table has a row at or before timestamp, or their combined row count
		// reaches maxCount. The same timestamp binds both comparisons.
		String needsPurgeSql = "SELECT EXISTS (SELECT 1 FROM A " + "               WHERE c <= " + CampaignDatabase.toDatetimeSql("?") + ")" + "    OR EXISTS (SELECT 1 FROM B " + "               WHERE f <= " + CampaignDatabase.toDatetimeSql("?") + ")" + "    OR (SELECT count(*) FROM A) + " + "      (SELECT count(*) FROM B) >= ?";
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
