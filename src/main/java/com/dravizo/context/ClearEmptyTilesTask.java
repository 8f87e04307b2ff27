package com.dravizo.context;

import com.fenbetia.util.CollectionUtils;

import java.util.List;

/** Add tiles to database */
class ClearEmptyTilesTask extends BoolTransactionTask {
	final List tileIds;

	ClearEmptyTilesTask(CampaignDatabase store, List tileIds) {
		super(store);
		this.tileIds = tileIds;
	}

	/**
	 * One placeholder group per id, so 3 ids bind 3 strings. INSERT OR REPLACE resets both times
	 * for ids already stored.
	 */
	protected Boolean doWork() {
		store.database.execSQL("INSERT OR REPLACE INTO Tiles "
		+ "   (tileID, accessTime, refreshTime) "
		+ " VALUES "
		+	CollectionUtils.repeatJoin("(?, datetime('now'), datetime('now'))",
					tileIds.size(), ", "),
				tileIds.toArray(new String[tileIds.size()]));
		// Runs in the same transaction as the insert.
		store.purgeOrphanTriggeredFences();
		return Boolean.TRUE;
	}

	@Override
	protected  Object execute() {
		return doWork();
	}
}
