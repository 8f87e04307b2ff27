package com.dravizo.context;

class CampaignDatabase$1 extends CampaignDatabase.BoolTransactionTask
{
	final CampaignDatabase db;

	CampaignDatabase$1(CampaignDatabase db)
	{
		super(db);
		this.db = db;
	}

	/**
	 * Runs every clear in one transaction. Orphan purges come after the clears, so rows those
	 * clears leave unreferenced are removed as well.
	 */
	@Override
	protected Boolean runInTransaction()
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
