package com.dravizo.context;

import java.util.Comparator;

class ScoreComparator implements Comparator<FenceQualifier>
{
	final CampaignDatabase db;

	ScoreComparator(CampaignDatabase db)
	{
		this.db = db;
	}

	@Override
	public int compare(FenceQualifier first, FenceQualifier second)
	{
		// Orders candidates by ascending score.
		return Double.compare(first.score, second.score);
	}
}
