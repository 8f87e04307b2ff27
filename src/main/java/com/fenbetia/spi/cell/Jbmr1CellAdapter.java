/*
 * Turns Android cell info lists into sorted sets of CellReading objects, for LTE cells and also
 * for CDMA cells when that tunable is on, and hands them to a scheduler. The listener calls either
 * onCellInfoChanged2 with a list or onSignalStrengthChanged, which makes updateCells query
 * getAllCellInfo. updateCells skips cells whose CellInfoKey was in the previous batch, falls back
 * to the serving GSM location for a lone LTE cell without an id, and queues a CellUpdateTask as a
 * cell or signal update. processCells later stores the set as previousCells and, on a significant
 * change, first moves the old set into recentCells, which updateNeighbors drains.
 */
package com.fenbetia.spi.cell;

import android.annotation.SuppressLint;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.fenbetia.config.Tunables;
import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.ReportJson;
import com.fenbetia.util.MathUtil;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.WpsConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * An adapter for cell towers that uses the JellyBean MR1 APIs (API 17).
 */

@SuppressLint("NewApi")
public class Jbmr1CellAdapter extends TelephonyCellAdapter {
    /**
     * Cell updates and signal-only updates are queued through this scheduler. stop() cancels
     * whatever is still pending.
     */
    private final CellUpdateScheduler cellQueue = new CellUpdateScheduler();
    /**
     * Upper bound for clamped readings, never below -44 dBm: a configured maximum of -50 still
     * yields -44, while -30 yields -30.
     */
    private static final int maxDbm = Math.max(-44, WpsConfig.getMaxCellRssi());

    /**
     * Keys of the cells accepted by the last updateCells call. The next call skips any CellInfo
     * whose identity and timestamp match one of these keys.
     */
    private Set cachedCells = Collections.emptySet();
    /**
     * Cell set from the last accepted updateCells call, compared with the next set to choose
     * between cell and signal scheduling.
     */
    private Set lastCells = Collections.emptySet();
    /**
     * Cell set last applied by processCells. updateNeighbors reports it, and it is moved into
     * recentCells on a significant change or a service loss.
     */
    private Set previousCells = Collections.emptySet();
    /**
     * Readings from earlier applied sets, added by cacheLastCells and emptied by updateNeighbors
     * and stop.
     */
    private final Collection recentCells = new ArrayList(10);
    private int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;

    static private int clampDbm(int rssi) {
        // Integer.MAX_VALUE is how the platform reports an unavailable strength, so it maps to the
        // -140 floor. Other values are clamped to -140..maxDbm; for example, -150 becomes -140.
        if (rssi == Integer.MAX_VALUE) {
            return -140;
        } else {
            return MathUtil.constrain(rssi, -140, maxDbm);
        }
    }

    private int strengthToDbm(CellSignalStrength strength) {
        return clampDbm(strength.getDbm());
    }

    private CellReading cdmaMeasurement(CellIdentityCdma cell, CellSignalStrength strength, long millis, Timestamp time) {
        final CdmaCellId id = CdmaCellId.create(cell.getSystemId(), cell.getNetworkId(), cell.getBasestationId());
        // As with LTE, the dBm value is clamped before it is stored.
        return new CellReading(id, 0, strengthToDbm(strength), millis, time);
    }

    private CellReading lteMeasurement(CellIdentityLte c, CellSignalStrength s, long timestamp, Timestamp clock) {
        // A zero cell id is dropped. An unavailable id (Integer.MAX_VALUE) is rejected by
        // LteCellIdentity.create, which leaves that case to addLteFallback.
        if (c.getCi() == 0)
            return null;
        final LteCellIdentity id = LteCellIdentity.create(c.getMcc(), c.getMnc(), c.getCi(), c.getTac());
        if (id == null)
            return null;
        if (!assertionsDisabled && s == null) {
            throw new AssertionError();
        }
        final int ss = clampDbm(s.getDbm());
        return new CellReading(id, 0, ss, timestamp, clock);
    }

    // returns count of cached cells
    private int addCellInfos(List infos, Set cells, Set cached) {
        // Counts readings dropped as repeats of the previous batch. The caller uses a positive
        // count to tell an unchanged update apart from an empty one.
        int skipped = 0;
        final Timestamp nowClock = Timestamp.obtain(); // acquire before we store time
        // One wall-clock time and one Timestamp are shared by every reading built in this pass.
        final long now = System.currentTimeMillis();
        for (Object obj : infos) {
            CellInfo info = (CellInfo) obj;
            CellReading cell = null;
            if (info instanceof CellInfoLte) {
                final CellInfoLte lteinfo = (CellInfoLte)info;
                cell = lteMeasurement(lteinfo.getCellIdentity(), lteinfo.getCellSignalStrength(), now, nowClock);
            } else if (info instanceof CellInfoCdma) {
                if (Tunables.cellCdmaEnabled) {
                    final CellInfoCdma cdmainfo = (CellInfoCdma)info;
                    cell = cdmaMeasurement(cdmainfo.getCellIdentity(), cdmainfo.getCellSignalStrength(), now, nowClock);
                }
            }
            if (cell != null) {
                final CellInfoKey key = new CellInfoKey(this, cell.getCell(), info);
                // The lookup uses the previous batch's keys, while new keys go into the caller's
                // fresh set. A cell is therefore skipped only when the same identity and CellInfo
                // timestamp appeared in the batch just before.
                if (cachedCells.contains(key)) {
                    if (log.isDebugEnabled())
                        log.debug("skipping cached cell: " + info);
                    ++skipped;
                } else {
                    cells.add(cell);
                    cached.add(key);
                }
            } else if (log.isDebugEnabled()) {
                log.debug("invalid CellInfo: " + info);
            }
        }
        return skipped;
    }

    @Override
    protected Pair<PhoneStateListener, Integer> createListenerPair() {
        final CellInfoListener listener = new CellInfoListener(this);
        // Registers for cell info, signal strength and service state changes, the three callbacks
        // that CellInfoListener overrides.
        return Pair.of(listener, PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
          | PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    @Override
    protected CellAdapter createInstance(ContextSource ctx) {
        return new Jbmr1CellAdapter(ctx);
    }

    public Jbmr1CellAdapter(ContextSource ctx) {
        super(ctx);
    }

    @Override
    public String getName() {
        return "androidNative:JBMR1CellAdapter";
    }

    // falls back to the serving cell location when the only LTE cell has no cell id
    private int addLteFallback(List infos, Set cells, Set cached) {
        // Applies only when no reading was built and the list holds exactly one entry.
        if (!cells.isEmpty() || (infos.size() != 1))
            return 0;
        final Object ci = infos.get(0);
        if (!(ci instanceof CellInfoLte))
            return 0;
        final CellInfoLte lteinfo = (CellInfoLte)ci;
        if (lteinfo.getCellIdentity().getCi() != Integer.MAX_VALUE) {
            // we have valid CI, no need to use fallback
            if (log.isDebugEnabled()) {
                log.debug("lte main cell id is valid, not using hidden cell id");
            }
            return 0;
        }
        if (lteinfo.getCellSignalStrength().getDbm() == Integer.MAX_VALUE) {
            // invalid reading, no point to use it
            if (log.isDebugEnabled()) {
                log.debug("lte main cell signal strength is invalid: " + lteinfo.getCellSignalStrength());
            }
            return 0; 
        }
        final GsmCellLocation gsmloc = getGsmCellLocation(null);
        if ((gsmloc == null) || isInvalidCell(gsmloc, networkType)) {
            return 0;
        }
        final Pair gsmCell = getMainCell();
        if (gsmCell == null) {
            return 0;
        }
        // createCellId combines the serving cell's two values from getMainCell with the GSM
        // location. A null result adds nothing, and the method returns 0.
        final CellIdentity cellid = TelephonyCellAdapter.createCellId(((Integer)gsmCell.first).intValue(),
          ((Integer)gsmCell.second).intValue(), gsmloc, networkType);
        final CellSignalStrengthLte strength = lteinfo.getCellSignalStrength();
        if (cellid != null) {
            final CellInfoKey key = new CellInfoKey(this, cellid, lteinfo);
            if (cachedCells.contains(key)) {
                log.debug("skipping cached cell: " + lteinfo);
                // Returning 1 marks the update as fully cached, so updateCells drops it just as it
                // drops cached readings from addCellInfos.
                return 1;
            }
            final CellReading cell = new CellReading(cellid, 0, strengthToDbm(strength),
              System.currentTimeMillis(),
              Timestamp.obtain()
            );
            cells.add(cell);
            cached.add(key);
        }
        return 0;
    }

    @Override
    public void updateNeighbors(List cells) {
        synchronized (this) {
            // Appends the recent readings and the current set, then empties recentCells so each
            // cached reading is reported once. previousCells stays in place for later calls.
            cells.addAll(recentCells);
            if (previousCells != null) {
                cells.addAll(previousCells);
            }
            recentCells.clear();
        }
    }

    private boolean isCdmaPhone() {
        return telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
    }

    private boolean isSignificantChange(Set cells, Set previousCells) {
        if (cells.isEmpty()) {
            return true;
        }
        // An empty set is always significant. Otherwise the change is significant only when both
        // sets hold at most one cell and differ, for example {A} after {B}. Any change involving
        // two or more cells counts as a signal update.
        return (cells.size() <= 1) && (previousCells.size() <= 1) && !previousCells.equals(cells);
    }

    @Override
    protected synchronized void onServiceStateChanged2(ServiceState serviceState) {
        try {
            super.onServiceStateChanged2(serviceState);
            final int newNetwork = telephonyManager.getNetworkType();
            log.debug("network type changed from " + networkType + " to " + newNetwork);
            // On a CDMA phone, a change of network type drops the current cells through
            // onServiceLost. Other phones only record the new type.
            if (isCdmaPhone() && (newNetwork != networkType)) {
                onServiceLost();
            }
            networkType = newNetwork;
        } catch (Throwable ex) {
            log.error("exception in onServiceStateChanged()", ex);
        }
    }

    private void cacheLastCells() {
        // Move the previous cells into the recently seen cell cache.
        if (previousCells != null) {
            // Each previous reading is passed to notifyListeners with the current recentCells, and
            // only then are all of them appended.
            for (Object cell: previousCells) {
                notifyListeners((CellReading) cell, recentCells);
            }
            recentCells.addAll(previousCells);
            if (log.isDebugEnabled()) {
                log.debug("cached previous cells, cache is now: " + recentCells);
            }
        } else {
            log.debug("no previous cells to cache");
        }

    }

    private synchronized void updateCells(List infos) {
        try {
            // A null list comes from signal strength callbacks. If getAllCellInfo also returns
            // null, no cells are added and the update goes ahead with an empty set.
            if (infos == null) {
                if (log.isDebugEnabled()) {
                    log.debug("cell info list is null, invoking getAllCellInfo");
                }
                infos = telephonyManager.getAllCellInfo();
            }
            final Set cells = new TreeSet(CellProvider.COMPARATOR);
            final Set cachedCells = new HashSet();
            int skippedCells = 0;
            if (infos != null) {
                skippedCells = addCellInfos(infos, cells, cachedCells);
                // nothing cached, try the LTE serving cell fallback
                if (skippedCells <= 0) {
                    skippedCells = addLteFallback(infos, cells, cachedCells);
                }
            }
            // When everything was cached, no state changes, so the next batch is still compared
            // against the same keys and the same last set.
            if (cells.isEmpty() && (skippedCells > 0)) {
                log.debug("skipping update because all cell info is cached");
                return;
            }
            // The comparison is with lastCells, the set from the previous accepted call, not with
            // the set processCells last applied.
            final boolean significantChange = isSignificantChange(cells, lastCells);

            // Both fields are replaced only after the comparison, because isSignificantChange
            // needs the old lastCells.
            this.cachedCells = cachedCells;
            this.lastCells  = cells;

            final Runnable update = new CellUpdateTask(this, cells, significantChange);

            // Significant changes go through the cell queue and other updates through the signal
            // queue. Either way, the task later calls processCells with this set and flag.
            if (significantChange) {
                cellQueue.scheduleCellUpdate(update);
            } else {
                cellQueue.scheduleSignalUpdate(update);
            }
        } catch (Throwable ex) {
            log.error("exception in onCellInfoChanged", ex);
        }
    }

    // applies a scheduled cell update
    void processCells(Set cells, boolean enqueue) {
        synchronized (this) {
            try {
                if (isListening()) {
                    if (log.isDebugEnabled()) {
                        log.debug("onCellInfoChangedAux(" + cells + ", " + enqueue + ")");
                    }
                    networkType = telephonyManager.getNetworkType();
                    // On a CDMA phone that is not on LTE, with CDMA cells disabled, the set is
                    // discarded and the current cells are dropped through onServiceLost.
                    if (isCdmaPhone() && (networkType != TelephonyManager.NETWORK_TYPE_LTE) && !Tunables.cellCdmaEnabled) {
                        if (log.isDebugEnabled()) {
                            log.debug("network type is not LTE, not processing cell info for network type " + networkType);
                        }
                        onServiceLost();
                        return;
                    }

                    // The significance test is repeated against previousCells. It can differ from
                    // lastCells when other tasks were queued between this task's creation and its
                    // run.
                    if (isSignificantChange(cells, previousCells)) {
                        cacheLastCells();
                    }
                    previousCells = cells;

                    updateIfPending(true);
                    if (Diagnostics.isEnabled()) {
                        Diagnostics.record(ReportJson.cellScanReport(cells));
                    }
                } else {
                    log.debug("called while closed");
                }
            } catch (Throwable ex) {
                log.error("exception in onCellInfoChangedAux", ex);
            }
        }
    }

    // called by cell updates (but not by signal strength updates, if any registered)
    synchronized void onCellInfoChanged2(List infos) {
        if (log.isDebugEnabled()) {
            log.debug("onCellInfoChanged( " + infos + " )");
        }
        if (isListening()) {
            updateCells(infos);
        } else {
            log.debug("got event while closed");
        }
    }

    synchronized void onSignalStrengthChanged(SignalStrength strength) {
        if (log.isDebugEnabled()) {
            log.debug("onSignalStrengthsChanged( " + strength + " )");
        }
        if (isListening()) {
            updateCells(null); // null makes updateCells query getAllCellInfo
        } else {
            log.debug("got event while closed");
        }
    }

    @Override
    public synchronized void stop() {
        super.stop();
        // Pending tasks are cancelled. A task that still runs finds isListening checked inside
        // processCells.
        cellQueue.cancelAll();
        networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        if (previousCells != null) {
            // clear empties the set object itself, which may also be held as lastCells or by a
            // queued task.
            previousCells.clear();
        }
        recentCells.clear();
    }

    @Override
    protected synchronized void onServiceLost() {
        log.debug("clearing last cells");
        // The current cells are moved into recentCells before they are cleared, so updateNeighbors
        // still reports them once.
        cacheLastCells();
        if (previousCells != null) {
            previousCells.clear();
        }
    }

    static final boolean assertionsDisabled = true;
}
