/*
 * Base for locating from AP and cell readings, a GPS fix and last known locations; update() passes
 * each best location to it.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.cache.HitCollection;

import java.util.Collection;
import java.util.List;

abstract class LocationStrategy {
	public abstract void update(LocationFix gpsLocation);

	public abstract void setPowerSaving(boolean powerSaving);

	public abstract Pair locate(List apReadings, HitCollection cluster,
			Collection cellReadings, Collection cells, LocationFix gpsLocation,
			List lastKnownLocations, boolean active, Timestamp now);
}
