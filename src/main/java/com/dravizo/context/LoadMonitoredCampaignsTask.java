package com.dravizo.context;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;

class LoadMonitoredCampaignsTask extends DbTask
{
	final CampaignDatabase db;

	LoadMonitoredCampaignsTask(CampaignDatabase db)
	{
		super(db);
		this.db = db;
	}

	/**
	 * An empty result comes both from the empty-name row and from an empty table. The cursor is
	 * closed on the early return too.
	 */
	@Override
	protected Collection compute()
	{
		Collection campaigns = new ArrayList();
		Cursor rows = db.database.rawQuery("SELECT campaignName FROM MonitoredCampaigns", new String[0]);
		try
		{
			while (rows.moveToNext())
			{
				String campaign = rows.getString(0);
				// monitoring all campaigns is reported as an empty collection
				if (campaign.equals(""))
				{
					return new ArrayList();
				}
				campaigns.add(campaign);
			}
		}
		finally
		{
			rows.close();
		}
		return campaigns;
	}
}
