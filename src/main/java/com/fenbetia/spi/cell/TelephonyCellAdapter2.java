/*
 * Tracks the serving GSM cell and its GSM neighbors from Android telephony callbacks and turns
 * them into CellReading objects. The listener drops an early first event, then the callbacks queue
 * runnables on eventQueue that call the handle methods; these read the current location and
 * network type, replace the main cell when it changes, refresh the signal and update time, and
 * reset state when no valid cell remains. Before the main cell is replaced or lost, startListening
 * notifies listeners of the old readings and moves them into cachedCells, which updateNeighbors
 * drains with the current readings. The event, query and stop methods synchronize on the instance.
 */
package com.fenbetia.spi.cell;

import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.gsm.GsmCellLocation;

import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.platform.CellLocationUpdater;
import com.fenbetia.spi.platform.MethodInvoker;
import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.ReportJson;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.WpsConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * a Android version specific cell data source
 *
 */
final class TelephonyCellAdapter2 extends TelephonyCellAdapter {
    /**
     * Being true, the guard in setMainCell short-circuits, so its AssertionError is never thrown.
     */
    static final boolean assertionsDisabled = true;
    private final CellUpdateScheduler eventQueue = new CellUpdateScheduler();
    /**
     * Readings of cells that were main or neighbor before the latest change or loss; filled by
     * startListening, emptied by updateNeighbors and stop.
     */
    private final List cachedCells = new ArrayList(10);
    private int lastNetworkType = 0;
    /**
     * -1 together with a null clock marks that no reading time has been recorded since the last
     * reset in onServiceLost.
     */
    private long lastUpdateMillis = -1L;
    private MethodInvoker signalMethod;
    private CellIdentity mainCell;
    private GsmCellLocation lastGsmLocation;
    /**
     * Held in dBm; null until the first update and after service loss, and addCurrentCell and
     * startListening emit nothing while it is null.
     */
    private Integer signalStrength;
    private Timestamp clock;
    /**
     * Neighbors of the current main cell; moved into cachedCells and cleared when the main cell
     * changes or is lost.
     */
    private List neighborCells;

    public TelephonyCellAdapter2(ContextSource contextSource) {
        super(contextSource);
        // Prefers getLteRsrp and falls back to getLteDbm; signalDbm uses the ASU value whenever
        // the chosen call reports failure.
        signalMethod = new MethodInvoker(log, SignalStrength.class, "getLteRsrp");
        if (!signalMethod.isAvailable())
            signalMethod = new MethodInvoker(log, SignalStrength.class, "getLteDbm");
    }

    @Override
    protected CellAdapter createInstance(ContextSource contextSource) {
        return new TelephonyCellAdapter2(contextSource);
    }

    @Override
    public synchronized void updateNeighbors(List cells) {
        // The result holds the current main cell, its neighbors, then older cached readings;
        // clearing afterwards hands each cached reading out once.
        addCurrentCell(cells);
        cells.addAll(cachedCells);
        cachedCells.clear();
    }

    private int signalDbm(SignalStrength strength, int networkType) {
        int asu;
        Pair r;
        asu = strength.getGsmSignalStrength();
        // Uses the GSM ASU unless the network type is special and the ASU is 99: ASU 20 on any
        // type goes through asuToDbm, while ASU 99 on a special type tries the reflective value.
        if (!CellLocationUpdater.isSpecialCellCode(networkType) || asu != 99)
            return CellReading.asuToDbm(asu);
        r = signalMethod.invoke(strength);
        // first says whether the reflective call succeeded and second holds its Integer result,
        // used as is; on failure the ASU conversion applies anyway.
        if (!((Boolean) r.first).booleanValue())
            return CellReading.asuToDbm(asu);
        else
            return Integer.valueOf(((Integer) r.second).intValue());

    }

    private List collectNeighborCells(int mcc, int mnc) {
        List neighbors;
        boolean debug;
        long time;
        Timestamp timestamp1;
        List cells;
        // A null or empty scan returns the shared empty list from Collections, which cannot be
        // added to.
        neighbors = telephonyManager.getNeighboringCellInfo();
        if (neighbors != null && !neighbors.isEmpty()) {
            // All readings from one scan share this wall-clock time and Timestamp.
            time = System.currentTimeMillis();
            timestamp1 = Timestamp.obtain();
            debug = log.isDebug();
            if (debug)
                log.debug((new StringBuilder()).append("found ").append(neighbors.size()).append(" neighbor cells").toString());
            cells = new ArrayList(neighbors.size());
            for (Object item : neighbors) {
                NeighboringCellInfo neighbor = (NeighboringCellInfo) item;
                int signal = neighbor.getRssi();
                // RSSI 99 is skipped, as its log message marks it unknown.
                if (signal == 99) {
                    if (debug)
                        log.debug((new StringBuilder()).append("ignoring neighbor because of unknown RSSI ").append(neighbor).toString());
                    continue;
                }
                int networkType = neighbor.getNetworkType();
                // Types 1 and 2 become GSM neighbor readings; 3, 8, 9 and 10 are only logged, and
                // any other type is logged as an error, so only the first two ever add a reading.
                switch (networkType) {
                    default:
                        log.error((new StringBuilder()).append("unknown network type: ").append(networkType).toString());
                        break;
                    case 1:
                    case 2:
                        if (debug)
                            log.debug((new StringBuilder()).append("parsing GPRS neighbor: ").append(neighbor).toString());
                        int lac = neighbor.getLac();
                        int cid = neighbor.getCid();
                        // A CID or LAC of -1 is skipped; neighbors inherit the serving cell's MCC
                        // and MNC, and a null from create leaves the switch without adding
                        // anything.
                        if (cid == -1 || lac == -1) {
                            log.debug("ignoring neighbor because of unknown CID or LAC");
                        } else {
                            CellIdentity neighborId;
                            CellReading neighborReading;
                            if ((neighborId = GsmCellIdentity.create(mcc, mnc, cid, lac)) == null)
                                break;
                            // Neighbor RSSI is treated as ASU and converted directly, whereas the
                            // main cell's strength goes through signalDbm.
                            neighborReading = new CellReading(neighborId, 0, CellReading.asuToDbm(signal), time, timestamp1);
                            if (debug)
                                log.debug((new StringBuilder()).append("parsed cell: ").append(neighborReading).toString());
                            cells.add(neighborReading);
                        }
                        break;

                    case 3:
                    case 8:
                    case 9:
                    case 10:
                        if (debug)
                            log.debug((new StringBuilder()).append("parsing UMTS neighbor: ").append(neighbor).append(",").append(neighbor.getPsc()).append(",").append(neighbor.getRssi()).toString());
                        break;
                }
            }

        } else {
            log.debug("no neighbor cells");
            return Collections.emptyList();
        }
        return cells;
    }

    private void setSignalStrength(int signal) {
        // Each signal update also stamps the reading time, so addCurrentCell reports when the
        // strength was last set.
        signalStrength = Integer.valueOf(signal);
        readLteBand();
    }

    private synchronized void onSignalStrengthsChanged2(final SignalStrength strength) {
        if (log.isDebug())
            log.debug((new StringBuilder()).append("onSignalStrengthsChanged(").append(strength).append(")").toString());
        try {
            // Events after stopping are dropped here before queuing, and checked again when the
            // queued runnable runs.
            if (!isListening()) {
                log.debug("got event while closed");
                return;
            }
            // The work runs later through eventQueue; any exception is logged and swallowed so it
            // never reaches the telephony caller.
            eventQueue.scheduleSignalUpdate(new Runnable() {
                @Override
                public void run() {
                    handleSignalStrengthChanged(strength);
                }
            });
        } catch (Throwable t) {
            log.error("exception in onSignalStrengthsChanged", t);
        }

    }

    private void setMainCell(CellIdentity cellId, GsmCellLocation gsmLocation, int networkType) {
        if (!assertionsDisabled && (gsmLocation == null || cellId == null)) {
            throw new AssertionError();
        } else {
            mainCell = cellId;
            lastGsmLocation = gsmLocation;
            lastNetworkType = networkType;
            log.debug((new StringBuilder()).append("new main cell: ").append(mainCell).toString());
            return;
        }
    }

    private synchronized void onCellLocationChanged2(final CellLocation location) {
        try {
            if (log.isDebug())
                log.debug((new StringBuilder()).append("onCellLocationChanged(").append(location).append(")").toString());
            if (!isListening()) {
                log.debug("got event while closed");
                return;
            }
            eventQueue.scheduleCellUpdate(new Runnable() {
                @Override
                public void run() {
                    handleCellLocationChanged2(location);
                }
            });
        } catch (Throwable t) {
            log.error("exception in onCellLocationChanged", t);
        }

    }

    private synchronized void handleSignalStrengthChanged(SignalStrength strength) {
        try {
            CellLocation cellLocation;
            GsmCellLocation gsmLocation;
            if (log.isDebug())
                log.debug("handleSignalStrengthChanged");
            if (!isListening()) {
                log.debug("called while closed");
                return;
            }
            // Signal events carry no location, so the current one is read from telephonyManager.
            cellLocation = telephonyManager.getCellLocation();
            try {
                // A null location casts without error and reaches the checks below; only non-GSM
                // subclasses go through getGsmCellLocation.
                gsmLocation = (GsmCellLocation) cellLocation;
                cellLocation = gsmLocation;
            }
            catch (ClassCastException e) {
                gsmLocation = getGsmCellLocation(cellLocation);
                cellLocation = gsmLocation;
                if (cellLocation == null) {
                    log.warn("got unknown CellLocation subclass");
                    return;
                }
                if (log.isDebug())
                    log.debug("found GSM on CDMA");
            }
            int networkType = telephonyManager.getNetworkType();
            if (log.isDebug())
                log.debug((new StringBuilder()).append("network type: ").append(networkType).append(", last network type: ").append(lastNetworkType).toString());
            // When a complete reading exists and the location is gone, the network type changed or
            // the location differs, the old readings are cached before any field is overwritten.
            if (mainCell != null && lastGsmLocation != null && signalStrength != null && clock != null && (cellLocation == null || networkType != lastNetworkType || !lastGsmLocation.equals(cellLocation)))
                startListening();
            // A valid location replaces the main cell only when it changed, then always refreshes
            // the signal; otherwise all state is reset.
            if (cellLocation != null && !isInvalidCell(gsmLocation, networkType)) {
                if (isNewCell(gsmLocation, networkType))
                    updateMainCell(gsmLocation, networkType);
                updateSignal(strength, networkType);
                updateIfPending(true);
            } else {
                onServiceLost();
            }
        } catch (Throwable t) {
            log.error("exception in handleSignalStrengthChanged", t);
        }
    }

    private void updateSignal(SignalStrength strength, int i) {
        setSignalStrength(signalDbm(strength, i));
    }

    private synchronized void addCurrentCell(List cells) {
        if (mainCell != null && signalStrength != null && clock != null) {
            // Stamped with lastUpdateMillis and clock, so the reading carries the time of the last
            // signal or location refresh.
            cells.add(new CellReading(mainCell, 0, signalStrength.intValue(), lastUpdateMillis, clock));
            if (neighborCells != null)
                cells.addAll(neighborCells);
        }
    }

    private boolean isNewCell(GsmCellLocation gsmLocation, int i) {
        // A cell counts as new unless a main cell exists and both location and network type match
        // the last ones; the same location under a changed network type is new.
        if (mainCell != null && lastGsmLocation != null && lastGsmLocation.equals(gsmLocation) && i == lastNetworkType)
            return false;
        else
            return true;
    }

    final synchronized void handleCellLocationChanged2(CellLocation location) {
        try {
            GsmCellLocation gsmLocation;
            if (log.isDebug())
                log.debug((new StringBuilder()).append("handleCellLocationChanged(").append(location).append(")").toString());
            if (!isListening()) {
                log.debug("called while closed");
                return;
            }
            try {
                gsmLocation = (GsmCellLocation) location;
            }
            catch (ClassCastException cce) {
                gsmLocation = getGsmCellLocation(location);
                if (gsmLocation == null) {
                    log.warn("got unknown CellLocation subclass");
                    return;
                }
                if (log.isDebug())
                    log.debug("found GSM on CDMA");
            }
            int networkType = telephonyManager.getNetworkType();
            if (log.isDebug())
                log.debug((new StringBuilder()).append("network type: ").append(networkType).append(", last network type: ").append(lastNetworkType).toString());
            // This null check also covers a null location, which the cast above lets through.
            if (gsmLocation == null || isInvalidCell(gsmLocation, networkType)) {
                onServiceLost();
                return;
            }
            // For an unchanged cell only the time is refreshed; signal and neighbors stay as they
            // were.
            if (!isNewCell(gsmLocation, networkType)) {
                readLteBand();
                updateIfPending(false);
                return;
            }
            log.debug("main cell changed");
            // Must run before updateMainCell, which overwrites the mainCell and neighborCells that
            // startListening moves into the cache.
            startListening();
            updateMainCell(gsmLocation, networkType);
            // No signal event has been handled for the new cell yet, so the configured default
            // strength stands in until the next handleSignalStrengthChanged.
            setSignalStrength(WpsConfig.getDefaultSignalStrength());
            updateIfPending(true);
            if (Diagnostics.isEnabled()) {
                ArrayList cells = new ArrayList();
                // The diagnostic report holds the new main cell and its freshly scanned neighbors.
                addCurrentCell(cells);
                Diagnostics.record(ReportJson.cellScanReport(cells));
            }
        } catch (Throwable t) {
            log.error("exception in handleCellLocationChanged", t);
        }
    }

    private void updateMainCell(GsmCellLocation gsmLocation, int i) {
        // first is used as the MCC and second as the MNC, as collectNeighborCells shows; a null
        // pair or a null identity resets state through onServiceLost.
        Pair mnc = getMainCell();
        if (mnc == null) {
            onServiceLost();
            return;
        }
        CellIdentity cellId = createCellId(((Integer) mnc.first).intValue(), ((Integer) mnc.second).intValue(), gsmLocation, i);
        if (cellId == null) {
            onServiceLost();
            return;
        } else {
            setMainCell(cellId, gsmLocation, i);
            // Neighbors are rescanned only here, that is, only when the main cell changes.
            neighborCells = collectNeighborCells(((Integer) mnc.first).intValue(), ((Integer) mnc.second).intValue());
            return;
        }
    }

    private synchronized void startListening() {
        if (mainCell != null && signalStrength != null && clock != null) {
            CellReading reading = new CellReading(mainCell, 0, signalStrength, lastUpdateMillis, clock);
            // Each reading goes to notifyListeners before joining cachedCells.
            TelephonyCellAdapter.notifyListeners(reading, cachedCells);
            cachedCells.add(reading);
            if (neighborCells != null) {
                for (Object cell : neighborCells)
                    TelephonyCellAdapter.notifyListeners((CellReading) cell, cachedCells);

                cachedCells.addAll(neighborCells);
                // Cleared so a later call does not cache these neighbors a second time.
                neighborCells = null;
            }
            if (log.isDebug())
                log.debug((new StringBuilder()).append("cached previous cells, cache is now: ").append(cachedCells).toString());
        } else {
            log.debug("no previous scanned cells to cache");
        }
    }

    private void loadLteBandApi() {
        // Resets only the main-cell fields; onServiceLost clears the signal and time fields
        // itself.
        mainCell = null;
        lastGsmLocation = null;
        lastNetworkType = 0;
    }

    private void readLteBand() {
        // Both time forms are set together, since addCurrentCell and startListening need clock
        // non-null.
        lastUpdateMillis = System.currentTimeMillis();
        clock = Timestamp.obtain();
    }

    @Override
    protected Pair createListenerPair() {
        return Pair.<PhoneStateListener, Integer>of(new PhoneStateListener() {
            final Timestamp timestamp = Timestamp.obtain();
            boolean cellLocationSeen;
            boolean signalStrengthSeen;

            @Override
            public void onCellLocationChanged(CellLocation cellLocation) {
                // The first location event and the first signal event are each dropped if they
                // arrive sooner than the configured latency after the listener's Timestamp; every
                // later event passes.
                if (!cellLocationSeen) {
                    cellLocationSeen = true;
                    if (timestamp.elapsed() < WpsConfig.getAndroidCellApiInitialUpdateLatency()) {
                        log.debug((new StringBuilder()).append("skipped first onCellLocationChanged(").append(cellLocation).append(")").toString());
                        return;
                    }
                }
                onCellLocationChanged2(cellLocation);
            }

            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
                // Service-state events skip the first-event filter.
                onServiceStateChanged2(serviceState);
            }

            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                if (!signalStrengthSeen) {
                    signalStrengthSeen = true;
                    if (timestamp.elapsed() < WpsConfig.getAndroidCellApiInitialUpdateLatency()) {
                        log.debug((new StringBuilder()).append("skipped first onSignalStrengthsChanged(").append(signalStrength).append(")").toString());
                        return;
                    }
                }
                onSignalStrengthsChanged2(signalStrength);
            }
        }, 273);
    }

    @Override
    public synchronized void stop() {
        super.stop();
        // Cancelling queued runnables keeps any of them from running after stop.
        eventQueue.cancelAll();
        cachedCells.clear();
        onServiceLost();
    }

    @Override
    public String getName() {
        return "androidNative:EclairMR1CellAdapter";
    }

    @Override
    protected synchronized void onServiceLost() {
        log.debug("lost serving cell");
        // Current readings are cached before the fields are cleared, so updateNeighbors still
        // returns the last serving cell.
        startListening();
        loadLteBandApi();
        signalStrength = null;
        lastUpdateMillis = -1L;
        clock = null;
        neighborCells = null;
    }

}
