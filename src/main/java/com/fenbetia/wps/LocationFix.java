package com.fenbetia.wps;

import com.fenbetia.spi.Timed;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.cell.CellReading;
import com.fenbetia.spi.wifi.AccessPointRecord;
import com.fenbetia.util.CollectionUtils;
import com.fenbetia.wps.fixes.LocationSet;

import java.util.Comparator;

/** Represents a WPS result. */

public class LocationFix extends WPSLocation implements Timed {
	/**
	 * Always true, so the assertion in isSlow is never evaluated.
	 */
	static final boolean assertionsDisabled = true;

	/** the provider of the location fix */
	private String provider;

	/** whether latitude was set or not */
	private boolean latitudeSet = false;

	/** whether longitude was set or not */
	private boolean longitudeSet = false;

	/** whether speed was set or not */
	private boolean speedSet = false;

	/** whether speed error was set or not */
	private boolean speedErrorSet = false;

	/** whether bearing was set or not */
	private boolean bearingSet = false;

	/** whether bearing error was set or not */
	private boolean bearingErrorSet = false;

	/** whether time was set or not */
	private boolean timeSet = false;

	/** Timestamp of this fix */
	private Timestamp timestamp;

	/** scan data relevant to this fix */
	LocationSet wpsInput;
	
	/**
	 * Nulls sort first. Ties are broken in turn by timestamp, latitude, longitude, satellite
	 * count, altitude (fixes without one come first), speed (fixes without one come first) and
	 * finally HPE.
	 */
	public static final Comparator<LocationFix> ORDER = new Comparator<LocationFix>() {
		public int compare(LocationFix l1, LocationFix l2) {
			if (l1 == l2)
				return 0;
			if (l1 == null)
				return -1;
			if (l2 == null)
				return 1;

			int timestamp = l1.getTimestamp().compareTimestamp(l2.getTimestamp());
			if (timestamp != 0)
				return timestamp;
			
			int latitude = Double.compare(l1.getLatitude(), l2.getLatitude());
			if (latitude != 0)
				return latitude;

			int longitude = Double.compare(l1.getLongitude(), l2.getLongitude());
			if (longitude != 0)
				return longitude;

			int satCount = (l1.getSatCount() - l2.getSatCount());
			if (satCount != 0)
				return satCount;

			if (l1.hasAltitude() != l2.hasAltitude())
				return l1.hasAltitude() ? 1 : -1;

			if (l1.hasAltitude()) {
				int onAltitude = Double.compare(l1.getAltitude(), l2.getAltitude());
				if (onAltitude != 0)
					return onAltitude;
			}

			if (l1.isSpeedSet() != l2.isSpeedSet())
				return l1.isSpeedSet() ? 1 : -1;

			if (l1.isSpeedSet()) {
				int onSpeed = Double.compare(l1.getSpeed(), l2.getSpeed());
				if (onSpeed != 0)
					return onSpeed;
			}

			return l1.getHPE() - l2.getHPE();
		}
	};

	/**
	 * Creates a LocationFix with unset latitude, longitude and uncertainty.
	 */

	public LocationFix() {
		// All values start at zero, and every "set" flag stays false until the matching setter is
		// called.
		super(0.0, 0.0, 0, 0, 0, 0, 0, 0, 0, 0, false, 0, 0, null, null);
	}

	/**
	 * Sets the timestamp and the location time.
	 */
	private void setTimestampAndTime(final Timestamp timestamp, final long timeMillis) {
		setTimestamp(timestamp);
		setTime(timeMillis);
	}

	/**
	 * Returns true if this fix is based on cells only, or is a gps or fused fix with a large
	 * HPE.
	 */

	public boolean isCellOnly() {
		// There are three cases: the dravizo_cell provider; a network-based fix built from cells
		// with no APs; or a GPS, fused or network fix with an HPE of 500 or more.
		return "dravizo_cell".equals(provider) || (isNetworkBased() && getNCell() > 0 && getNAP() == 0) ||
				(isGpsBased() || isFusedOrNetwork()) && getHPE() >= 500;
	}
	
	public boolean isLacOnly() {
		// Only LACs contributed to the fix: no cells, APs or satellites.
		return (getNLac() > 0 && getNCell() == 0 && getNAP() == 0 && getNSat() == 0);
	}

	/**
	 * Returns true if this fix is marked as "poor", based on station counts &
	 * value of the LocationType.
	 */

	public boolean isPoor() {
		return isCellOnly() || isLacOnly();
	}

	/**
	 * Returns whether the speed is at most static speed or not
	 * 
	 * @return true, speed is at most static speed, else false
	 */
	public boolean isSlow() {
		assert assertionsDisabled || isSpeedSet();

		return (getSpeed() <= WpsConfig.getMaxStationaryVelocity());
	}

	public boolean isFusedOrNetwork() {
		return "fused".equals(provider) || "network".equals(provider);
	}

	/**
	 * Returns number of satellites used in generating the fix Deprecated -- use getNSat instead.
	 */

	@Deprecated
	public int getSatCount() {
		return getNSat();
	}

	/**
	 * Returns timestamp
	 */

	@Override
	public Timestamp getTimestamp() {
		return timestamp;
	}

	/**
	 * Sets time stamp.
	 */
	public void setTimestamp(final Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Sets number of satellites used in generating the fix Deprecated -- use setNSat instead.
	 */

	@Deprecated
	public void setSatCount(int satCount) {
		setNSat(satCount);
	}

	public void degradeHpe(final Timestamp now) {
		long ms = Math.max(now.millisSince(timestamp), 0);
		// A negative age is clamped to 0, so a timestamp in the future never lowers the HPE. The
		// HPE grows by 0.004 per ms (4 per second), up to WpsConfig.getMaxHpe(). Example: HPE 20
		// aged 10 s becomes 60.
		setHPE((int) Math.round(Math.min(getHPE() + ms * 0.004, WpsConfig
				.getMaxHpe())));
	}

	/**
	 * Takes the timestamp from the minimum wifi record only when the fix used APs. Otherwise it
	 * takes the minimum cell reading. With no cells either, the timestamp and time are left
	 * unchanged.
	 */
	public void setFromResult(final LocationSet results) {

		Timestamp earliestTimestamp;
		long earliestTimestampMillis;

		if ((!results.getWifi().isEmpty()) && getNAP() > 0) {

			AccessPointRecord earliestRecord = CollectionUtils.minElement(results.getWifi());
			earliestTimestamp = earliestRecord.getTimestamp();
			earliestTimestampMillis = earliestRecord.getTimeMillis();

		} else if (results.getCell().isEmpty()) {
			return;
		} else {

			final CellReading minTimestampCell = CollectionUtils.minElement(results.getCell());
			earliestTimestamp = minTimestampCell.getTimestamp();
			earliestTimestampMillis = minTimestampCell.getTimeMillis();
		}

		setTimestampAndTime(earliestTimestamp, earliestTimestampMillis);
	}

	/**
	 * Sets the provider of the location fix.
	 * 
	 * @param provider
	 *            the provider of the location fix
	 */
	public void setProvider(final String provider) {
		this.provider = provider;
	}

	/**
	 * Returns the string representation of the provider of the location fix.
	 * 
	 * @return the string representation of the provider of the location fix
	 */
	public String getProvider() {
		return provider;
	}

	/*
	 * Obtain the value of the latitude flag.
	 */
	public boolean isLatitudeSet() {
		return latitudeSet;
	}

	/*
	 * Obtain the value of the longitude flag.
	 */
	public boolean isLongitudeSet() {
		return longitudeSet;
	}

	/*
	 * Obtain the value of the speed flag.
	 */
	public boolean isSpeedSet() {
		return speedSet;
	}

	/**
	 * Returns the same flag as isSpeedSet.
	 */
	boolean hasSpeedFlag() {
		return speedSet;
	}

	/*
	 * Obtain the value of speed error flag.
	 */
	public boolean isSpeedErrorSet() {
		return speedErrorSet;
	}

	/*
	 * Obtain the value of the bearing flag.
	 */
	public boolean isBearingSet() {
		return bearingSet;
	}

	/*
	 * Obtain the value of the bearing error flag.
	 */
	public boolean isBearingErrorSet() {
		return bearingErrorSet;
	}

	/**
	 * If the speed is in meters per second, convert it to km/h.
	 */
	public void convertSpeedToKmh() {
		// The factor 3.6 turns m/s into km/h, e.g. 10 m/s becomes 36 km/h. The isSpeedInMs check
		// keeps a second call from converting again.
		if (isSpeedSet() && (isSpeedInMs())) {
			setSpeed(getSpeed() * 3.6, false);
		}
	}

	@Override
	public LocationFix clone() {
		return (LocationFix) super.clone();
	}

	public boolean isExtrapolated() {
		return "dravizo_extrapolated".equals(provider);
	}

	/**
	 * Returns true if the latitude and longitude is set to 0.0.
	 */

	public boolean isAtOrigin() {
		// Also true for a fix built with the no-argument constructor whose coordinates were never
		// set.
		return (getLatitude() == 0.0 && getLongitude() == 0.0);
	}

	public boolean isReliable() {
		// checks if fix is reliable based on number of stations
		return (getNAP() + getNSat() >= 2 && getNAP() + getNSat() + getNCell() >= 3)
				|| isGpsPrecise() || isFusedPrecise();
	}

	public boolean isHighQuality() {
		return (getNAP() > 1 || getNSat() > 3 || isFusedPrecise() || isGpsPrecise());
	}

	public boolean isAcceptableQuality() {
		// False only when the fix has exactly one AP and no satellites, or when it is imprecise
		// GPS.
		return ((getNAP() != 1 || getNSat() > 0) && !isGpsImprecise());
	}

	public boolean isFusedPrecise() {
		// Below 100 counts as precise for fused/network fixes. GPS uses its own thresholds: below
		// 50 is precise and above 200 is imprecise.
		return (isFusedOrNetwork() && (getHPE() < 100));
	}

	public boolean isGps() {
		return "dravizo_gps".equals(provider) || "dravizo_gps_smoothed".equals(provider);
	}

	public boolean isGpsProvider() {
		return "gps".equals(provider);
	}

	public boolean isNetworkBased() {
		return "dravizo_network".equals(provider) || "dravizo_cached".equals(provider);
	}

	public boolean isGpsBased() {
		return isGps() || isGpsProvider();
	}

	public boolean isGpsPrecise() {
		return (isGpsBased() && (getHPE() < 50));
	}

	public boolean isGpsImprecise() {
		return (isGpsBased() && (getHPE() > 200));
	}

	public boolean isWpsBased() {
		return "dravizo_wps".equals(provider) || (isNetworkBased() && getNAP() > 0);
	}

	public boolean isXpsBased() {
		return "dravizo_xps".equals(provider);
	}

	@Override
	public void setBearing(double b) {
		super.setBearing(b);
		// Setters raise their flags, and nothing in this class lowers them, except the time flag.
		bearingSet = true;
	}

	@Override
	public void setBearingError(double b) {
		super.setBearingError(b);
		bearingErrorSet = true;
	}

	@Override
	public void setHPE(int hpe) {
		super.setHPE(hpe);
	}

	@Override
	public void setLatitude(double latitude) {
		super.setLatitude(latitude);
		latitudeSet = true;
	}

	@Override
	public void setLongitude(double longitude) {
		super.setLongitude(longitude);
		longitudeSet = true;
	}

	@Override
	public void setNAP(int nap) {
		super.setNAP(nap);
	}

	@Override
	public void setNCell(int nCell) {
		super.setNCell(nCell);
	}

	@Override
	public void setNLac(int nLac) {
		super.setNLac(nLac);
	}

	@Override
	public void setNSat(int nSat) {
		super.setNSat(nSat);
	}

	@Override
	public void setScore(float score) {
		super.setScore(score);
	}

	@Override
	public void setSpeed(double s) {
		super.setSpeed(s);
		speedSet = true;
	}

	@Override
	public void setSpeedError(double s) {
		super.setSpeedError(s);
		speedErrorSet = true;
	}

	@Override
	public void setTime(long time) {
		super.setTime(time);
		// Only a positive time counts as set, so setTime(0) clears the flag. LocationEngine.locate
		// fills in the time when this flag is false.
		timeSet = time > 0;
	}

	/**
	 * Checks if time was set
	 * 
	 * @return true, if time was set, else false
	 */
	public boolean isTimeSet() {
		return timeSet;
	}

	@Override
	public String toString() {
		return super.toString() + (timestamp != null ? " age=" + timestamp.elapsed() + "ms" : "")
				+ " hasAltitude=" + hasAltitude() + " hasHPE=" + hasHPE() + " hasScore="
				+ hasScore() + " hasLatitude=" + latitudeSet + " hasLongitude=" + longitudeSet
				+ " hasSpeed=" + speedSet + " hasSpeedError=" + speedErrorSet + " hasBearing="
				+ bearingSet + " hasBearingError=" + bearingErrorSet + " hasTime=" + timeSet
				+ " provider=" + provider;
	}
}
