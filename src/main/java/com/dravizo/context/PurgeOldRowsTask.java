package com.dravizo.context;

class PurgeOldRowsTask extends DbWriteTask
{
	final CampaignDatabase db;
	final String table;
	final String timestampColumn;
	final int rowsToDelete;

	PurgeOldRowsTask(CampaignDatabase db, String table, String timestampColumn, int rowsToDelete)
	{
		super(db);
		this.db = db;
		this.table = table;
		this.timestampColumn = timestampColumn;
		this.rowsToDelete = rowsToDelete;
	}

	@Override
	protected Boolean compute()
	{
		// Hands the table, its timestamp column and the count to deleteOldestRows within one write
		// task.
		db.deleteOldestRows(table, timestampColumn, rowsToDelete);
		return Boolean.valueOf(true);
	}
}
