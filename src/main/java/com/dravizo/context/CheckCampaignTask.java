package com.dravizo.context;

class CheckCampaignTask extends DbWriteTask
{
	final CampaignDatabase db;
	final String campaignName;

	CheckCampaignTask(CampaignDatabase db, String campaignName)
	{
		super(db);
		this.db = db;
		this.campaignName = campaignName;
	}

	@Override
	protected Boolean compute()
	{
		// Runs hasAnyRows for the campaign as a write task and returns its result.
		return Boolean.valueOf(this.db.hasAnyRows(campaignName));
	}
}
