/*
 * Picks the fence to enter from a Wi-Fi scan by trying four strength thresholds in list order. For
 * each threshold, weaker scans are dropped and each fence is matched against its listed MAC
 * addresses. The fence with strictly the most matches, at or above the threshold's count, is
 * returned. The first threshold that yields a nonzero best count ends the search, even if the
 * result set is empty.
 */
package com.dravizo.context;

import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.wifi.AccessPointRecord;
import com.fenbetia.spi.wifi.MacAddress;
import com.fenbetia.util.CollectionUtils;
import com.fenbetia.util.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class ThresholdMatcher implements SetMerger
{
	/**
	 * The list of thresholds to check for match, in descending priority.
	 */
	private final List thresholds = createThresholds();

	private static List createThresholds()
	{
		List list = new ArrayList();

		list.add(new Threshold(
				ConfigDefaults.getVenueLockLevel1Rssi(),
				ConfigDefaults.getVenueLockLevel1MinNap()));
		list.add(new Threshold(
				ConfigDefaults.getVenueLockLevel2Rssi(),
				ConfigDefaults.getVenueLockLevel2MinNap()));
		list.add(new Threshold(
				ConfigDefaults.getVenueLockLevel3Rssi(),
				ConfigDefaults.getVenueLockLevel3MinNap()));
		list.add(new Threshold(
				ConfigDefaults.getVenueLockLevel4Rssi(),
				ConfigDefaults.getVenueLockLevel4MinNap()));

		return list;
	}

	/**
	 * Finds the scanned access points whose MAC address is listed by the given
	 * fence.
	 * 
	 * @param fence
	 *            the venue fence
	 * @param scanResults
	 *            the seen access points
	 * @return the matching access points
	 */

	static List matchingScans(FenceInfo fence, Collection scanResults)
	{
		final List aps = fence.aps;
		List matches = new ArrayList();

		// A scan is added once per listed MAC it equals, so a MAC listed twice adds the same scan
		// twice. Entries that fail to parse are logged and skipped.
		for (String ap : (List<String>) aps)
		{
			MacAddress mac;

			try
			{
				mac = new MacAddress(ap);
			}
			catch (Throwable t)
			{
				Logger.getLogger(ThresholdMatcher.class).warn(
						"couldn't parse MAC address: " + ap, t);
				continue;
			}

			for (AccessPointRecord scan : (Collection<AccessPointRecord>) scanResults)
			{
				if (scan.getMacAddress().equals(mac))
				{
					matches.add(scan);
				}
			}
		}

		return matches;
	}

	private static List filterByStrength(
			Collection scanResults, int minStrength)
	{
		Filter filter = new MinStrengthFilter(minStrength);
		return CollectionUtils
				.toList(CollectionUtils.filtered(scanResults, filter));
	}

	@Override
	public Set merge(Set fences, List scanResults)
	{
		Set enteredFences = new HashSet();

		for (Iterator iter = thresholds.iterator(); iter.hasNext();)
		{
			final Threshold threshold = (Threshold) iter.next();
			// Filtering happens before matching, so a fence can fail a strict threshold and still
			// match a looser later one.
			final List aps = filterByStrength(scanResults, threshold.minStrength);
			int bestSize = 0;

			for (Iterator iterator = fences.iterator(); iterator.hasNext();)
			{
				final FenceInfo fenceInfo = (FenceInfo) iterator.next();
				final List matches = matchingScans(fenceInfo, aps);

				if (matches.size() >= threshold.minCount
						&& matches.size() >= bestSize)
				{
					int newSize = matches.size();

					// A tie with the current best clears the set without adding either fence. For
					// example, two fences with 3 matches each leave an empty set with bestSize 3,
					// and that still stops the threshold loop.
					enteredFences.clear();

					if (newSize > bestSize)
					{
						enteredFences.add(new ListBackedContext(fenceInfo,
								matches));
					}

					bestSize = matches.size();
				}
			}

			// stop at the first threshold that matched any fence
			if (bestSize > 0)
			{
				break;
			}
		}

		return enteredFences;
	}
}
