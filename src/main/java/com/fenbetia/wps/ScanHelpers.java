package com.fenbetia.wps;

/**
 * The private constructor prevents instances, and the class declares no other members.
 */
final class ScanHelpers {

	private ScanHelpers() {
		// no instances
	}
}
