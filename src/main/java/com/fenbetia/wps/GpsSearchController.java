/*
 * Decides when a background GPS search should start and stop, driven by repeated process calls.
 * Timestamps kept across calls (search start, when a search timed out, last fix time, a
 * clock-synced adjusted time, last reset) feed computeNextSearch and timeUntilDeadline. process
 * returns a Pair of whether a search is running and the milliseconds until its deadline or until
 * the next search. setClock and setClockSynced change the reference times between calls, and
 * several interface methods return their input or do nothing.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.fixes.LocationSet;

class GpsSearchController implements LocationProcessor {
  private final Logger        log;
  
  private Timestamp           searchStart;
  private Timestamp           searchTimedOutAt;
  private Timestamp           lastFixTime;
  private Timestamp           adjustedFixTime;
  private Timestamp           lastReset;
  private long                timeoutMillis;
  
  /**
   * setClock(null) must run before process because it stores lastReset, which computeNextSearch
   * reads while no fix time is known; reset here finds no running search and so has no effect.
   */
  GpsSearchController() {
    log = Logger.getLogger(GpsSearchController.class);
    searchTimedOutAt = null;
    reset();
    scheduleAt(21000L);
    setClock((Timestamp) null);
  }
  
  /**
   * The delay has three cases: after a timed-out search, computeAlignment; with no fix yet, minus
   * the time since the last reset; otherwise the Long in p.second minus the age of the reference
   * picked by the Boolean in p.first. The delay is then raised to minMillis and the start delay is
   * added; e.g. 60000 minus a reference 45000 ms old, minMillis 0 and start delay 5000 give 20000.
   */
  private long computeNextSearch(long minMillis, Pair p, Timestamp now) {
    long delay = searchTimedOutAt != null ?
        computeAlignment(((Long) p.second).longValue(), now) :
        lastFixTime == null ? (long) -lastReset.millisUntil(now) :
          ((Long) p.second).longValue() -
          pickReference(((Boolean) p.first).booleanValue()).millisUntil(now);
    return (long) Math.max(delay, minMillis) + WpsConfig.getBackgroundGpsStartDelay();
  }
  
  /**
   * Takes the larger of minMillis minus the search timeout and the off time, each reduced by the
   * time since the search timed out, then subtracts the start delay, which computeNextSearch adds
   * back.
   */
  private long computeAlignment(long minMillis, Timestamp now) {
    return (long) (Math.max(
        minMillis - WpsConfig.getBackgroundGpsTimeout() -
          searchTimedOutAt.millisUntil(now),
        WpsConfig.getBackgroundGpsOffTime() -
          searchTimedOutAt.millisUntil(now)) -
            WpsConfig.getBackgroundGpsStartDelay());
  }
  
  /**
   * Positive while the search is still within its timeout counted from searchStart; meaningful
   * only while searching.
   */
  private long timeUntilDeadline(Timestamp now) {
    return (long) (WpsConfig.getBackgroundGpsTimeout() -
        searchStart.millisUntil(now));
  }
  
  /**
   * With z true, prefers adjustedFixTime when it exists and lastFixTime does not compare earlier
   * than it; called only when lastFixTime is non-null.
   */
  private Timestamp pickReference(boolean z) {
    if (z) {
      return adjustedFixTime != null &&
        lastFixTime.compareTimestamp(adjustedFixTime) >= 0 ?
            adjustedFixTime : lastFixTime;
    }
    return lastFixTime;
  }

  private boolean isSearching() {
    return searchStart != null;
  }
  
  private long addMargin(long ms) {
    return (long) (ms + WpsConfig.getBackgroundGpsStartDelay());
  }
  
  @Override public long getNextTime(long timeMillis, Timestamp now) {
    return timeMillis;
  }

  /**
   * While searching, a passed deadline stops the search and records when it timed out, which
   * routes the next delay through computeAlignment; otherwise the search stops once timeMillis
   * plus the start delay is positive. When idle, a search starts once computeNextSearch reaches
   * zero or below.
   */
  @Override public Pair process(long timeMillis, Pair p, Timestamp now) {
    if (isSearching()) {
      if (timeUntilDeadline(now) <= 0L) {
        log.debug("cancelling GPS search since it timed out");
        flush();
        searchTimedOutAt = now;
      } else if (addMargin(timeMillis) > 0L) {
        log.debug("cancelling GPS search without changing alignment" +
            " since it is no longer needed now");
        flush();
      }
    } else if (computeNextSearch(timeMillis, p, now) <= 0L) {
      log.debug("starting GPS search");
      searchStart = now;
      searchTimedOutAt = null;
    }
    return Pair.of(Boolean.valueOf(isSearching()), isSearching() ?
        Long.valueOf(timeUntilDeadline(now)) :
        Long.valueOf(computeNextSearch(timeMillis, p, now)));
  }
  
  @Override public boolean isDue(long timeMillis) {
    return false;
  }

  
  @Override public void reset() {
    flush();
  }

  
  @Override public void setClock(Timestamp clock) {
    lastFixTime = clock;
    adjustedFixTime = null;
    // A null clock means no fix is known, so the reset time becomes the reference for the next
    // search.
    if (clock == null) lastReset = Timestamp.obtain();
  }
  
  @Override public void setClockSynced(Timestamp now, boolean synced) {
    if (synced) {
      adjustedFixTime = Timestamp.offsetFrom(
          (long) -WpsConfig.getBackgroundGpsStartDelay(), now);
    }
  }

  
  @Override public void setActive(boolean active) {}

  @Override public void submitResult(LocationSet locations) {}

  @Override public void flush() {
    if (searchStart != null) {
      log.debug("stopping GPS search");
      searchStart = null;
    }
  }

  
  @Override public boolean isExpired(long timeMillis) {
    // E.g. with the constructor's 21000 ms, 20% is 4200, so timeMillis at or below the smaller of
    // 4200 and the allowed padding counts as expired.
    return timeMillis <= Math.min(timeoutMillis * 0.2,
      WpsConfig.getNetworkAllowedPadding());
  }
  
  
  @Override public long getRemaining(long timeMillis) {
    return timeMillis;
  }
  
  @Override public void scheduleAt(long timeoutMillis) {
    this.timeoutMillis = timeoutMillis;
  }
}
