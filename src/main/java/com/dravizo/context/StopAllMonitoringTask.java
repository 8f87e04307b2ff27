package com.dravizo.context;

class StopAllMonitoringTask extends BoolTransactionTask
{
	final CampaignDatabase db;

	StopAllMonitoringTask(CampaignDatabase db)
	{
		super(db);
		this.db = db;
	}

	/**
	 * Triggered fences and open visits are cleared only if clearing monitored campaigns succeeded.
	 */
	@Override
	protected Boolean execute()
	{
		if (!this.db.clearMonitoredCampaigns())
		{
			return Boolean.valueOf(false);
		}
		this.db.clearTriggeredFences();
		this.db.closeOpenVisits();
		return Boolean.valueOf(true);
	}
}
