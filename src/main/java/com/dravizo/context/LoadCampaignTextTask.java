package com.dravizo.context;

import android.database.Cursor;

class LoadCampaignTextTask extends DbTask
{
	final CampaignDatabase db;
	final String campaignName;

	LoadCampaignTextTask(CampaignDatabase db, String campaignName)
	{
		super(db);
		this.db = db;
		this.campaignName = campaignName;
	}

	@Override
	protected String compute()
	{
		// Returns the custom text of the named campaign. closeCursor runs on every path.
		Cursor rows = db.database.rawQuery("SELECT customText FROM Campaigns WHERE name = ?", new String[]
		{
			campaignName
		});
		try
		{
			if (!rows.moveToNext())
				return null;
			return rows.getString(0);
		}
		finally
		{
			db.closeCursor(rows);
		}
	}
}
