/*
 * Callbacks a scheduler invokes when its network job starts and when the system stops it.
 */
package com.fenbetia.spi.network;

public interface NetworkJobListener {
	void onNetworkStart();
	void onNetworkStop();
}
