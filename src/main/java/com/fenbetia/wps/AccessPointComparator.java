/*
 * Orders access point records for sorting: first by comparing their cells, and only when that
 * ties, by the difference of their channel numbers.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.wifi.AccessPointRecord;

import java.util.Comparator;

class AccessPointComparator implements Comparator {
	final PeriodicScanRunnable owner;

	AccessPointComparator(PeriodicScanRunnable owner) {
		this.owner = owner;
	}

	public int compareScanEntries(AccessPointRecord s1, AccessPointRecord s2) {
		int comp = s1.getCell().compareWith(s2.getCell());
		if (comp != 0) {
			return comp;
		} else {
			return s1.getChannel() - s2.getChannel();
		}
	}

	@Override
	public int compare(Object o1, Object o2) {
		// A raw-typed entry point; any argument that is not an AccessPointRecord throws
		// ClassCastException.
		return compareScanEntries((AccessPointRecord) o1, (AccessPointRecord) o2);
	}
}
