package com.fenbetia.wps;

/**
 * Reports when any of the owner's four allowed flags has been withdrawn since the previous check.
 */
class ScanChangeDetector {
	final PeriodicScanRunnable owner;

	// the values seen on the previous check, initialized to true
	private boolean previousHasFirst;
	private boolean previousHasSecond;
	private boolean previousHasThird;
	private boolean previousHasFourth;

	/**
	 * Starting from true means the first check reports a change if a source is already disallowed.
	 */
	ScanChangeDetector(PeriodicScanRunnable owner) {
		
		this.owner = owner;
		this.previousHasFirst = true;
		this.previousHasSecond = true;
		this.previousHasThird = true;
		this.previousHasFourth = true;
	}

	// returns true if any of the four flags went from true to false since the last check
	boolean hasChanged() {
		// Old values are captured before being overwritten; a flag going from false to true never
		// counts as a change.
		boolean wasWifi = previousHasFirst;
		boolean wasCell = previousHasSecond;
		boolean wasGps = previousHasThird;
		boolean wasGoogle = previousHasFourth;
		this.previousHasFirst = owner.isWifiAllowed();
		this.previousHasSecond = owner.isCellAllowed();
		this.previousHasThird = owner.isGpsAllowed();
		this.previousHasFourth = owner.isGoogleAllowed();

		return (wasWifi && !previousHasFirst)
				|| (wasCell && !previousHasSecond)
				|| (wasGps && !previousHasThird)
				|| (wasGoogle && !this.previousHasFourth);
	}
}
