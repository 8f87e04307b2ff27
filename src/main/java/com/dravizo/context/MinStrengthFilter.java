/*
 * Accepts access point records whose RSSI is at least minStrength. For example, with -75, -70
 * passes and -80 fails.
 */
package com.dravizo.context;

import com.fenbetia.spi.wifi.AccessPointRecord;
import com.fenbetia.util.Filter;

final class MinStrengthFilter implements Filter
{
	final int minStrength;

	MinStrengthFilter(int minStrength)
	{
		this.minStrength = minStrength;
	}

	public boolean accepts(AccessPointRecord scan)
	{
		return scan.getRssi() >= minStrength;
	}

	@Override
	public boolean accept(Object t)
	{
		return accepts((AccessPointRecord) t);
	}
}
