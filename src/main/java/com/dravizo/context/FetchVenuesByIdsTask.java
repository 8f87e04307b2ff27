package com.dravizo.context;

import android.database.Cursor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class FetchVenuesByIdsTask extends DbTask
{
	FetchVenuesByIdsTask(CampaignDatabase db, List fenceIds)
	{
		super(db);
		this.db = db;
		this.fenceIds = fenceIds;
	}

	@Override
	protected Map compute()
	{
		// Uses one placeholder per fence ID, bound as strings. The result maps fence ID to
		// FenceInfo, and IDs without a Fences row are absent.
		Cursor rows = db.database.rawQuery("SELECT fenceID,       region,       aps " + " FROM Fences" + " WHERE fenceID IN (" + CampaignDatabase.placeholders(fenceIds.size()) + ")", 
				(String[]) fenceIds.toArray(new String[fenceIds.size()]));
		try
		{
			Map fenceList = new HashMap();
			// The loop body is empty because each row is stored in the update clause.
			for (; rows.moveToNext(); fenceList.put(Long.valueOf(rows.getLong(0)), new FenceInfo(Long.valueOf(rows.getLong(0)), 
					rows.getString(1), db.splitList(rows.getString(2)))));
			return fenceList;
		}
		finally
		{
			rows.close();
		}
	}

	final CampaignDatabase db;
	final List fenceIds;
}
