/*
 * Runs CampaignDatabase.purgeOldVisitsByTime within a transaction and returns Boolean.TRUE once it
 * returns.
 */
package com.dravizo.context;

/** Delete old visit records. */
class ValidateTask extends BoolTransactionTask {

	ValidateTask(CampaignDatabase store) {
		super(store);
	}

	protected Boolean doWork() {
		store.purgeOldVisitsByTime();
		return Boolean.TRUE;
	}

	@Override
	protected  Object execute() {
		return doWork();
	}
}
