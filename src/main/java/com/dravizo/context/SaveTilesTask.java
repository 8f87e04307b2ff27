/*
 * Saves tiles by handing both tile collections and the map to CampaignDatabase.updateTileVersions
 * inside the transaction TransactionTask wraps around execute; it returns Boolean.TRUE when that
 * call returns, while an exception rolls back.
 */
package com.dravizo.context;

import java.util.Collection;
import java.util.Map;

/** Inserts tiles into database */
class SaveTilesTask extends BoolTransactionTask {
	final Collection tiles;
	final Collection extraTiles;
	final Map tileMap;

	SaveTilesTask(CampaignDatabase store, Collection tiles, Collection extraTiles, Map tileMap) {
		super(store);
		this.tiles = tiles;
		this.extraTiles = extraTiles;
		this.tileMap = tileMap;
	}

	protected Boolean doWork() {
		store.updateTileVersions(tiles, extraTiles, tileMap);
		return Boolean.TRUE;
	}

	@Override
	protected  Object execute() {
		return doWork();
	}
}
