package com.dravizo.context;

class CampaignDatabase$29 extends CampaignDatabase.DbWriteTask
{
	final CampaignDatabase db;
	final String campaignName;

	CampaignDatabase$29(CampaignDatabase db, String campaignName)
	{
		super(db);
		this.db = db;
		this.campaignName = campaignName;
	}

	@Override
	protected Boolean execute()
	{
		// Runs hasAnyRows for the campaign as a write task and returns its result.
		return Boolean.valueOf(this.db.hasAnyRows(campaignName));
	}
}
