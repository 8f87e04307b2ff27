/*
 * Adds nothing to TransactionTask; each shown subclass returns Boolean.TRUE from execute.
 */
package com.dravizo.context;

abstract class BoolTransactionTask extends TransactionTask {
	
	BoolTransactionTask(CampaignDatabase store) {
		super(store);
	}
}
