package com.dravizo.context;

import android.database.Cursor;

import java.util.HashSet;
import java.util.Set;

class LoadTriggeredFencesTask extends DbTask
{
	final CampaignDatabase db;
	final String source;

	LoadTriggeredFencesTask(CampaignDatabase db, String source)
	{
		super(db);
		this.db = db;
		this.source = source;
	}

	@Override
	protected Set compute()
	{
		// Returns triggered fences of one source, joined with their campaign for its name and
		// custom text. strftime('%s') returns the timestamp as Unix seconds.
		String loadSql = "SELECT t.fenceID, c.name, c.customText, t.eventType, strftime('%s', t.timestamp) " + " FROM TriggeredFences t " + " JOIN Campaigns c " + "   ON t.campaignID = c.id" + " WHERE t.source = ?";
		Cursor rows = this.db.database.rawQuery(loadSql, new String[] { source });
		try
		{
			Set triggeredVenues = new HashSet();
			this.db.readVenues(rows, null, triggeredVenues);
			return triggeredVenues;
		}
		finally
		{
			rows.close();
		}
	}
}
