package com.dravizo.context;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

class LoadFenceSightingsTask extends DbTask
{
	final CampaignDatabase db;
	final String source;

	LoadFenceSightingsTask(CampaignDatabase db, String source)
	{
		super(db);
		this.db = db;
		this.source = source;
	}

	@Override
	protected Map compute()
	{
		// Maps each triggered fence of the source to its parsed measurements. String.valueOf turns
		// a null source into the text "null", which is then matched literally.
		String loadSql = "SELECT tr.fenceID, " + "      c.name, " + "      tr.eventType, " + "      measurements " + " FROM TriggeredFences tr " + " JOIN Campaigns c " + "   ON c.id = tr.campaignID" + " WHERE tr.source = ?" + "";
		Cursor rows = db.database.rawQuery(loadSql, new String[]
		{
			String.valueOf(source)
		});
		try
		{
			Map fenceMeasurements = new HashMap();
			while (rows.moveToNext())
			{
				FenceKey fence = new FenceKey(rows.getLong(0), rows.getString(1), rows.getInt(2));
				Map measurements = db.parseMeasurements(rows.getString(3));
				fenceMeasurements.put(fence, measurements);
			}
			return fenceMeasurements;
		}
		finally
		{
			rows.close();
		}
	}
}
