package com.dravizo.context;

import android.database.Cursor;

import com.fenbetia.util.Pair;

import java.util.HashMap;
import java.util.Map;

class LoadCampaignEventsTask extends DbTask
{
	final CampaignDatabase db;
	final String campaignFilter;
	final String[] filterArgs;

	LoadCampaignEventsTask(CampaignDatabase db, String campaignFilter, String[] filterArgs)
	{
		super(db);
		this.db = db;
		this.campaignFilter = campaignFilter;
		this.filterArgs = filterArgs;
	}

	@Override
	protected Map compute()
	{
		// campaignFilter is appended as SQL after AND in the join condition, so filterArgs must
		// match its placeholders. Keys are (campaign name, event type), and a later row with the
		// same pair replaces the earlier one.
		String loadSql = "SELECT c.name, " + "      ce.eventType, " + "      ce.dwellTime, " + "      ce.accuracy, " + "      ce.distance, " + "      ce.useAps, " + "      ce.useShapes, " + "      ce.gfConfig " + " FROM CampaignEvents ce " + " JOIN Campaigns c " + "   ON ce.campaignID = c.id" + "   AND " + campaignFilter;
		Cursor rows = db.database.rawQuery(loadSql, filterArgs);
		try
		{
			Map configsByFence = new HashMap();
			while (rows.moveToNext())
			{
				String campaignName = rows.getString(0);
				FilterConfig info = new FilterConfig(rows.getInt(1), db.readInteger(rows, 2), db.readInteger(rows, 3), 
						db.readInteger(rows, 4), db.readBoolean(rows, 5), db.readBoolean(rows, 6), 
						db.readString(rows, 7));
				configsByFence.put(Pair.of(campaignName, Integer.valueOf(info.eventType)), info);
			}
			return configsByFence;
		}
		finally
		{
			rows.close();
		}
	}

}
