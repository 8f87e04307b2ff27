/*
 * Sets refreshTime on every Tiles row to CampaignDatabase.EPOCH_ZERO_SQL; it overrides compute
 * directly, so no BEGIN or COMMIT wraps it.
 */
package com.dravizo.context;

/** Update refresh time */
class UpdateRefreshTimeTask extends DbWriteTask {

	UpdateRefreshTimeTask(CampaignDatabase store) {
		super(store);
	}

	protected Boolean doWork() {
		store.execSql("UPDATE Tiles" +
		  " SET refreshTime = " + CampaignDatabase.EPOCH_ZERO_SQL);
		return Boolean.TRUE;
	}

	@Override
	protected  Object compute() {
		return doWork();
	}
}
