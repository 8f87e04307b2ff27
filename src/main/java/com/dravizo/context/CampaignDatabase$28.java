package com.dravizo.context;

class CampaignDatabase$28 extends CampaignDatabase.DbWriteTask
{
	final CampaignDatabase db;
	final String table;
	final String timestampColumn;
	final int rowsToDelete;

	CampaignDatabase$28(CampaignDatabase db, String table, String timestampColumn, int rowsToDelete)
	{
		super(db);
		this.db = db;
		this.table = table;
		this.timestampColumn = timestampColumn;
		this.rowsToDelete = rowsToDelete;
	}

	@Override
	protected Boolean execute()
	{
		// Hands the table, its timestamp column and the count to clearOldestRows within one write
		// task.
		db.clearOldestRows(table, timestampColumn, rowsToDelete);
		return Boolean.valueOf(true);
	}
}
