package com.dravizo.context;

class CreateTablesTask extends DbWriteTask
{
	final CampaignDatabase db;

	CreateTablesTask(CampaignDatabase db)
	{
		super(db);
		this.db = db;
	}

	@Override
	protected Boolean compute()
	{
		// A and B live in an attached in-memory database, so their rows last only as long as the
		// connection. IF NOT EXISTS makes reruns harmless.
		db.database.execSQL("ATTACH DATABASE ':memory:' AS A");
		db.database.execSQL("CREATE TABLE IF NOT EXISTS A.A" + "(" + "  a TEXT NOT NULL," + "  b REAL NOT NULL," + "  c DATETIME NOT NULL UNIQUE," + "  d TEXT," + "  e TEXT," + "  f DATETIME" + ")");
		db.database.execSQL("CREATE TABLE IF NOT EXISTS A.B" + "(" + "  a TEXT NOT NULL," + "  b TEXT NOT NULL," + "  c INTEGER NOT NULL," + "  d INTEGER NOT NULL," + "  e DATETIME NOT NULL," + "  f DATETIME NOT NULL," + "  g TEXT NOT NULL" + ")");
		db.database.execSQL("CREATE INDEX IF NOT EXISTS A.BIndex1 " + " ON B(f)");
		return Boolean.valueOf(true);
	}
}
