package com.dravizo.context;

/**
 * A minimum strength and the minimum number of access points meeting that
 * strength to match a fence.
 *
 */
class Threshold
{
	final int minStrength;
	final int minCount;

	/**
	 * Both values are stored as given; no range is checked here.
	 */
	Threshold(int minStrength, int minCount)
	{
		this.minStrength = minStrength;
		this.minCount = minCount;
	}
}
