package com.dravizo.context;

class UpgradeSchemaTask extends BoolTransactionTask
{
	final CampaignDatabase db;

	UpgradeSchemaTask(CampaignDatabase db)
	{
		super(db);
		this.db = db;
	}

	@Override
	protected Boolean execute()
	{
        this.db.logger.debug("checking if schema version needs upgrading");
		int schemaVersion = this.db.getSchemaVersion();
		// A negative version returns false before any schema change.
		if (schemaVersion < 0)
		{
			if (this.db.logger.isErrorEnabled())
			{
				this.db.logger.error("found invalid schema version: " + schemaVersion);
			}
			return Boolean.valueOf(false);
		}
		// Version 0 with the CampaignEvents index present is treated as version 1, so the upgrade
		// path runs instead of createSchema.
		if ((schemaVersion == 0) && (this.db.hasCampaignEventsIndex()))
		{
			schemaVersion++;
            if (this.db.logger.isDebugEnabled())
            {
                this.db.logger.debug("adjusting missing schema version to be " + 1);
            }
		}
        if (this.db.logger.isDebugEnabled())
        {
            this.db.logger.debug("current schema version is " + schemaVersion + ", and latest version is " + 6);
        }
		// older schemas are upgraded one version at a time up to the latest
		switch (schemaVersion)
		{
			// Each case runs every later step in order, so a new version needs its step appended
			// to every case.
			case 6:
				break;
			case 5:
				this.db.upgradeToSchema6();
				break;
			case 4:
				this.db.upgradeToSchema5();
				this.db.upgradeToSchema6();
				break;
			case 3:
				this.db.upgradeToSchema4();
				this.db.upgradeToSchema5();
				this.db.upgradeToSchema6();
				break;
			case 2:
				this.db.upgradeToSchema3();
				this.db.upgradeToSchema4();
				this.db.upgradeToSchema5();
				this.db.upgradeToSchema6();
				break;
			case 1:
				this.db.upgradeToSchema2();
				this.db.upgradeToSchema3();
				this.db.upgradeToSchema4();
				this.db.upgradeToSchema5();
				this.db.upgradeToSchema6();
				break;
			case 0:
				this.db.createSchema();
				break;
			// A version above 6 is logged and left unchanged, and the method still returns true.
			default:
                this.db.logger.error("future schema version detected, using latest one instead");
		}
		assert (schemaVersion <= 6);
		return Boolean.valueOf(true);
	}
}
