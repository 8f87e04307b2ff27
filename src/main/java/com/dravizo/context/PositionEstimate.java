/*
 * Holds a latitude, longitude and accuracy with the last scan row id and access points, passing
 * null as FenceInfo's second argument.
 */
package com.dravizo.context;

import java.util.List;

class PositionEstimate extends FenceInfo {
	public final double latitude;
	public final double longitude;
	public final double accuracy;

	PositionEstimate(long lastScanRowid,
			double latitude, double longitude, double accuracy,
			List aps) {
		super(lastScanRowid, null, aps);
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
	}
}
