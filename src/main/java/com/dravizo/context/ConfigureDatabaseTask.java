package com.dravizo.context;

import java.io.File;

class ConfigureDatabaseTask extends DbWriteTask
{
	final CampaignDatabase db;
	final File tempDir;

	ConfigureDatabaseTask(CampaignDatabase db, File tempDir)
	{
		super(db);
		this.db = db;
		this.tempDir = tempDir;
	}

	@Override
	protected Boolean compute()
	{
		// Foreign keys and recursive triggers are per-connection SQLite settings that stay off
		// unless enabled here.
		this.db.database.execSQL("PRAGMA foreign_keys = ON");
		this.db.database.execSQL("PRAGMA recursive_triggers = ON");
		this.db.database.execSQL("PRAGMA temp_store_directory = '" + tempDir.getAbsolutePath() + "'");
		return Boolean.valueOf(true);
	}
}
