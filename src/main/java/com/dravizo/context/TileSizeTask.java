package com.dravizo.context;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

class TileSizeTask extends DbTask
{
	TileSizeTask(CampaignDatabase db, Map tileCampaigns)
	{
		super(db);
		this.db = db;
		this.tileCampaigns = tileCampaigns;
	}

	/**
	 * Keys are campaign names and values are lists of tile IDs. total() yields 0.0 when nothing
	 * matches, so only a missing result row returns null for the whole sum. getInt truncates the
	 * total.
	 */
	@Override
	protected Integer compute()
	{
		int total = 0;
		for (Map.Entry campaignTiles : (Set<Map.Entry>) tileCampaigns.entrySet())
		{
			// first argument is the campaign name, the rest are the tile IDs
			List queryTileIds = new ArrayList();
			queryTileIds.add(campaignTiles.getKey());
			queryTileIds.addAll((Collection) campaignTiles.getValue());
			Cursor rows = db.database.rawQuery("SELECT total(ct.size) " + " FROM CampaignTiles ct " + " JOIN Tiles t " + "   ON ct.tileID = t.id" + "  JOIN Campaigns c " + "   ON ct.campaignID = c.id" +
						" WHERE c.name = ? " + "  AND t.tileID IN (" + 
						CampaignDatabase.placeholders(((List) campaignTiles.getValue()).size()) + ")", 
				(String[]) queryTileIds.toArray(new String[queryTileIds.size()]));
			try
			{
				if (!rows.moveToNext())
				{
					this.db.logger.error("failed to determine size");
					return null;
				}
				total += rows.getInt(0);
			}
			finally
			{
				rows.close();
			}
		}
		return total;
	}

	final CampaignDatabase db;
	final Map tileCampaigns;
}
