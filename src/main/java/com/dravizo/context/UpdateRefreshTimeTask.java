package com.dravizo.context;

/** Update refresh time */
class UpdateRefreshTimeTask extends DbWriteTask {

	UpdateRefreshTimeTask(TileDatabase store) {
		super(store);
	}

	/**
	 * Updates every row, since there is no WHERE clause, and adds no BEGIN/COMMIT of its own.
	 */
	protected Boolean doWork() {
		store.execSql("UPDATE Tiles" +
		  " SET refreshTime = " + TileDatabase.epochSql);
		return Boolean.TRUE;
	}

	@Override
	protected  Object compute() {
		return doWork();
	}
}
