package com.fenbetia.wps;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.fixes.LocationSet;

/**
 * Processes a stream of data to provide some regulation over output. Feed the locations as input,
 * and pull them from the process
 */
interface LocationProcessor {

	/**
	 * Tells the processor the current approximate value of the clock
	 * 
	 * @param now
	 */

	void setClock(Timestamp now);

	/**
	 * Tells the processor whether the clock is synced with server.
	 */

	void setClockSynced(Timestamp now, boolean synced);

	/**
	 * Report that the clock has potentially jumped.
	 * 
	 * @param timestampMillis
	 */
	void scheduleAt(long timestampMillis);

	/**
	 * Chooses between active and passive operation. getNextTime explains how its result differs
	 * between the two.
	 */
	void setActive(boolean active);

	/**
	 * Resets the processor as though it was just created. Implementations should initialize or
	 * clear any state required for operation here.
	 */

	void reset();

	/**
	 * Notifies the processor of a new input location
	 */

	void submitResult(LocationSet locations);

	/**
	 * Processes zero or more locations from the input, returning the next one to send (or null).
	 * 
	 * @return the last result whether it's due or not
	 */
	Pair process(long passiveIntervalMillis, Pair bestResult, Timestamp now);

	/**
	 * Ask the processor if it's time to send a result
	 * 
	 * @return true if it's time to send a new result
	 */
	boolean isDue(long now);

	/**
	 * Tell the processor that the latest result may be due.
	 */
	void flush();

	/**
	 * Ask the processor if there is state that may subsequently affect output, independent of new
	 * input
	 */
	boolean isExpired(long now);

	/**
	 * Ask the processor how long it may exist before going stale
	 */
	long getRemaining(long now);

	/**
	 * Find out how long the processor should hold outputs, from the perspective of a specific
	 * client.
	 * 
	 * @return The number of milliseconds to hold an active location; or, if passive, the maximum
	 *         age of data that will be returned; or 0 for minimal buffering.
	 */
	long getNextTime(long passiveIntervalMillis, Timestamp now);
}
