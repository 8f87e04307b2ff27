/*
 * Adds nothing to DbTask; subclasses override compute directly, with no BEGIN or COMMIT around it.
 */
package com.dravizo.context;

abstract class DbWriteTask extends DbTask {
	
	DbWriteTask(CampaignDatabase store) {
		super(store);
	}

}
