package com.dravizo.context;

import java.util.Comparator;

class CampaignDatabase$32 implements Comparator<CampaignDatabase.TileCandidate>
{
	final CampaignDatabase db;

	CampaignDatabase$32(CampaignDatabase db)
	{
		this.db = db;
	}

	@Override
	public int compare(CampaignDatabase.TileCandidate first, CampaignDatabase.TileCandidate second)
	{
		// Orders candidates by ascending score.
		return Double.compare(first.score, second.score);
	}
}
