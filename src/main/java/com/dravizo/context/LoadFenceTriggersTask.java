package com.dravizo.context;

import android.database.Cursor;

import java.util.HashSet;
import java.util.Set;

class LoadFenceTriggersTask extends TransactionTask
{
	final CampaignDatabase db;
	final String source;

	LoadFenceTriggersTask(CampaignDatabase db, String source)
	{
		super(db);
		this.db = db;
		this.source = source;
	}

	@Override
	protected Set execute()
	{
		// With a null source, both the source condition and its bind argument are dropped, so
		// fences from every source are returned. The joins keep only fences whose campaign has
		// that event type and whose Fences row exists.
		String loadSql = "SELECT tr.fenceID,        c.name,       ce.eventType " + " FROM TriggeredFences tr " + " JOIN Campaigns c " + "   ON tr.campaignID = c.id" + (source != null ? " AND tr.source = ?" : "") + "  JOIN CampaignEvents ce " + "   ON ce.campaignID = tr.campaignID" + "   AND ce.eventType = tr.eventType " + " JOIN Fences f USING (fenceID)";
		Cursor rows = this.db.database.rawQuery(loadSql, source != null ? new String[] { source } : new String[0]);
		try
		{
			Set fenceKeys = new HashSet();
			while (rows.moveToNext())
			{
				fenceKeys.add(new FenceKey(rows.getLong(0), rows.getString(1), rows.getInt(2)));
			}
			return fenceKeys;
		}
		finally
		{
			rows.close();
		}
	}
}
