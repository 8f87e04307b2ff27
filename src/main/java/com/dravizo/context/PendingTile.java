package com.dravizo.context;

/**
 * Holder whose fields are all fixed at construction. The keys argument is stored as tile.
 */
class PendingTile {
	final FenceKey tile;
	final String tileId;
	final long timestamp;
	final String campaignName;
	
	PendingTile(FenceKey keys, String tileId, long timeStamp, String campaignName) {
		this.tile = keys;
		this.tileId = tileId;
		this.timestamp = timeStamp;
		this.campaignName = campaignName;
	}
}
