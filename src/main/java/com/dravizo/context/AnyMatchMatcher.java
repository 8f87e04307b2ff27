package com.dravizo.context;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Enters every fence that matches at least one of the scanned access points.
 *
 */
class AnyMatchMatcher implements SetMerger
{
	@Override
	public Set merge(Set fences, List scanResults)
	{
		Set enteredFences = new HashSet();
		// Unlike ThresholdMatcher, this ignores strength and ties. Every fence with at least one
		// matching scan is entered, so several fences may be returned.
		for (Iterator iter = fences.iterator(); iter.hasNext();)
		{
			FenceInfo fenceInfo = (FenceInfo) iter.next();
			List matches = ThresholdMatcher.matchingScans(fenceInfo, scanResults);
			if (matches.size() != 0)
			{
				enteredFences.add(new ListBackedContext(fenceInfo, matches));
			}
		}

		return enteredFences;
	}
}
