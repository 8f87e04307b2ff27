/*
 * Sets accessTime on the listed tiles and then runs purgeOrphanTriggeredFences, both in the one
 * transaction TransactionTask opens, so a failure in either rolls both back.
 */
package com.dravizo.context;

import java.util.List;

/** Update tile access time */
class UpdateAccessTimeTask extends BoolTransactionTask {
	final long accessTime;
	final List tileIds;

	UpdateAccessTimeTask(CampaignDatabase store, long accessTime, List tileIds) {
		super(store);
		this.accessTime = accessTime;
		this.tileIds = tileIds;
	}

	protected Boolean doWork() {
		// Each tile id is bound to its own placeholder; the time is inlined via epochSecondsToSql.
		store.database.execSQL
		("UPDATE Tiles" +
		  " SET accessTime = " + CampaignDatabase.epochSecondsToSql(accessTime) + " " +
		  " WHERE tileID IN (" + CampaignDatabase.placeholders(tileIds.size()) + ")",
		tileIds.toArray(new String[tileIds.size()]));
		store.purgeOrphanTriggeredFences();
		return Boolean.TRUE;
	}

	@Override
	protected  Object execute() {
		return doWork();
	}
}
