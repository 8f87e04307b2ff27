package com.dravizo.context;

class ClearDataTask extends BoolTransactionTask
{
	final CampaignDatabase db;

	ClearDataTask(CampaignDatabase db)
	{
		super(db);
		this.db = db;
	}

	/**
	 * Runs every clear in one transaction. Orphan purges come after the clears, so rows those
	 * clears leave unreferenced are removed as well.
	 */
	@Override
	protected Boolean execute()
	{
        this.db.clearMonitoredCampaigns();
		this.db.clearTiles();
		this.db.clearCampaignEvents();
        this.db.purgeOrphanTriggeredFences();
        this.db.purgeOrphanCampaigns();
		this.db.clearHistory();
		return Boolean.valueOf(true);
	}
}
