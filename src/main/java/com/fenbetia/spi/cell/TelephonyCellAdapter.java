package com.fenbetia.spi.cell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.fenbetia.spi.BackgroundHandler;
import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.platform.CellLocationUpdater;
import com.fenbetia.util.CollectionUtils;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.WpsConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Base class for cell adapters built on the {@link TelephonyManager}
 *
 */
@SuppressLint("newapi")
public abstract class TelephonyCellAdapter extends CellAdapter {
  /**
   * Actual message log
   */
  protected final Logger log;
  
  /**
   * The underlying {@link TelephonyManager} object
   */
  protected final TelephonyManager telephonyManager;

  /**
   * The underlying {@link PhoneStateListener} object
   */
  private PhoneStateListener phoneStateListener = null;
  
  /**
   * Whether we have a pending update request
   */
  private boolean pendingUpdate;

  /**
   * The underlying {@link Context} object
   */
  protected final Context context;
  
  /**
   * CdmaCellLocation field found by reflection that holds an embedded GSM location. It stays null
   * when the lookup fails, and then getGsmCellLocation always returns null.
   */
  private final Field gsmCellLocField;
  
  /**
   * Create a new instance of the constructor
   * 
   * @param p the {@link ContextSource} to use
   */
  public TelephonyCellAdapter(ContextSource p) {
    log = Logger.getLogger(getClass());
    
    // The source must be a ContextHolder; any other ContextSource fails here with
    // ClassCastException.
    context = ((ContextHolder) p).getContext();
    
    telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // Without a telephony service no adapter can work, so construction fails outright.
    if (telephonyManager == null) {
      throw new CellException("no cell adapter found");
    }
    
    log.debug("phone type = " + telephonyManager.getPhoneType());
    
    // A lookup failure of any kind leaves the field null instead of aborting construction.
    Field gsmCellLocField = null;
    try {
      gsmCellLocField = CdmaCellLocation.class.getField("mGsmCellLoc");
      if (log.isDebugEnabled()) {
        log.debug("found mGsmCellLoc");
      }
    } catch (NoSuchFieldException e) {
      if (log.isDebugEnabled()) {
        log.debug("mGsmCellLoc not found");
      }
    } catch (Throwable t) {
      if (log.isDebugEnabled()) {
        log.warn("exception getting field mGsmCellLoc", t);
      }
    }
    this.gsmCellLocField = gsmCellLocField;
    
    // The LTE band API is looked up only here. With the flag off, hasLteBandApi stays false and
    // getMainCell never applies the override pair.
    if (WpsConfig.isLteBandExceptionEnabled()) {
      loadLteBandApi();
    }
  }
  
  private static CellIdentity buildCellId(int mcc, int mnc, GsmCellLocation c) {
    CellIdentity id;
    // getPsc exists on GsmCellLocation only from API level 9, so older platforms build the
    // identity without it.
    if (Build.VERSION.SDK_INT >= 9) {
      id = UmtsCellIdentity.create(mcc, mnc, c.getCid(), c.getLac(), c.getPsc());
    } else {
      id = UmtsCellIdentity.createDefault(mcc, mnc, c.getCid(), c.getLac());
    }
    return id;
  }
  
  /**
   * Generate a {@link CellIdentity} for the given network type
   * 
   * @param mcc the mcc
   * @param mnc the mnc
   * @param c the gsmCellLoc
   * @param networkType the network type
   * @return a newly build cell identity or null
   */
  protected static CellIdentity createCellId(int mcc, int mnc, GsmCellLocation c, int networkType) {
    CellIdentity cellId;
    // Order matters: the special code is checked first, then supported types, and only other valid
    // types fall back to a WCDMA identity. Any other type yields null.
    if (CellLocationUpdater.isSpecialCellCode(networkType)) {
      cellId = LteCellIdentity.create(mcc, mnc, c.getCid(), c.getLac());
    } else if (CellLocationUpdater.isSupportedCellType(networkType)) {
      cellId = GsmCellIdentity.create(mcc, mnc, c.getCid(), c.getLac());
    } else {
      if (CellLocationUpdater.isValidCellType(networkType)) {
        cellId = buildCellId(mcc, mnc, c);
      } else {
        cellId = null;
      }
    }
    return cellId;
  }
  
  /**
   * Hands the cell and the collection to {@link CollectionUtils} together with
   * {@link CellProvider#COMPARATOR}. Does nothing if either of them is <code>null</code>.
   *
   * @param cell the cell
   * @param collection the collection
   */
  protected static void notifyListeners(CellProvider cell, Collection collection) {
    if (collection == null || cell == null) {
      return;
    }
    
    // Removes from the collection every element that the comparator reports equal to the cell.
    CollectionUtils.removeEqual(collection, cell, CellProvider.COMPARATOR);
  }
  
  /**
   * Starts listening for phone state changes, unless already listening.
   */
  @Override
  public void start() {
    if (isListening()) {
      return;
    }
    
    // The listener is registered on the background handler thread, and the caller waits at most
    // five seconds. An interrupt keeps the thread's interrupt status; an interrupt, a timeout or a
    // failure inside the task surfaces as CellException.
    try {
      // run on the background handler and wait up to five seconds
      BackgroundHandler.submit(new Callable<Object>() {
        @Override
        public Object call() {
          startListening();
          return null;
        }
      }).get(5, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new CellException("", e);
    } catch (Throwable t) {
      throw new CellException("", t);
    }
  }
  
  private synchronized void startListening() {
    if (phoneStateListener != null) {
      return;
    }
    // The listener is stored before listen(), so isListening reports true from here on.
    Pair<PhoneStateListener, Integer> listenPair = createListenerPair();
    phoneStateListener = listenPair.first;
    // The mask must be nonzero, since a zero mask equals LISTEN_NONE and registers nothing.
    assert listenPair.second != 0;
    telephonyManager.listen(listenPair.first, listenPair.second);
    
    CellLocationUpdater.enableLocationUpdates(context, telephonyManager);
  } 
  
  /**
   * Looks up the LTE band API by reflection
   */
  private void loadLteBandApi() {
    try {
      String className = WpsConfig.getLteBandClassName();
      lteBandApiClass = Class.forName(className);
      String methodName = WpsConfig.getLteBandMethodName();
      lteBandMethod = lteBandApiClass.getMethod(methodName);
    } catch (Throwable t) {
      log.error("exception getting SBM LTE Band API", t);
      lteBandApiClass = null;
      lteBandMethod = null;
    }
  }
  
  /**
   * Both stay null unless loadLteBandApi succeeds, and either one being null disables the band
   * check.
   */
  private Class lteBandApiClass;
  private Method lteBandMethod;
  
  private Integer readLteBand() {
    if (!hasLteBandApi()) {
      return null;
    }
    try {
      // Each read creates a new instance and calls the no-argument method. A non-Integer result
      // fails the cast, and null is returned.
      Object o = lteBandApiClass.newInstance();
      Object ss = lteBandMethod.invoke(o);
      return (Integer) ss;
    } catch (Throwable t) {
      log.error("exception in getLteBand()", t);
      return null;
    }
  }
  
  private boolean hasLteBandApi() {
    return lteBandApiClass != null && lteBandMethod != null;
  }
  
  /**
   * Create a {@link PhoneStateListener} and event mask as Pair
   * 
   * @return a newly created Pair
   */
  protected abstract Pair<PhoneStateListener, Integer> createListenerPair();
  
  
  protected GsmCellLocation getGsmCellLocation(CellLocation receivedCellLoc) {
    // Only works when the field exists and the current network type is the special code. A null
    // argument falls back to the manager's current location; a non-CDMA location yields null.
    if (gsmCellLocField != null &&
        CellLocationUpdater.isSpecialCellCode(telephonyManager.getNetworkType())) {
      GsmCellLocation gsmLoc = null;
      CellLocation loc = receivedCellLoc != null ? receivedCellLoc : telephonyManager.getCellLocation();
      if ((loc instanceof CdmaCellLocation)) {
        try {
          gsmLoc = (GsmCellLocation) gsmCellLocField.get(loc);
        } catch (Throwable t) {
          log.warn("failed to extract gsm cell location", t);
        }
      }
      return gsmLoc;
    }
    return null;
  }
  
  /**
   * Stops listening for phone state changes.
   */
  @Override
  public synchronized void stop() {
    // Updates are disabled and the listener unregistered before it is cleared, so isListening
    // stays true until cleanup ends.
    if (isListening()) {
      CellLocationUpdater.disableLocationUpdates(context, telephonyManager);
      telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
      phoneStateListener = null;
    }
  }
  
  protected void onServiceStateChanged2(ServiceState serviceState) {
    try {
      if (log.isDebugEnabled()) {
        log.debug("onServiceStateChanged(" + serviceState + ")");
      }
      
      int state = serviceState.getState();
      // Only out-of-service and power-off count as loss; all other states are ignored.
      if (state == ServiceState.STATE_OUT_OF_SERVICE ||
          state == ServiceState.STATE_POWER_OFF) {
        log.debug("lost cell service");
        onServiceLost();
      }
    } catch (Throwable t) {
      log.error("exception in onServiceStateChanged()", t);
    }
  }
  
  /**
   * Consume the service loss event
   */
  protected abstract void onServiceLost();
  
  /**
   * Checks the supplied {@link GsmCellLocation} for data that can't be used to construct an
   * SPI-compatible cell
   *
   * @param cellLocation the location to be checked
   * @param networkType the network type
   *
   * @return <code>true</code> if the cell data is unusable or the network type is unsupported
   */
  protected boolean isInvalidCell(GsmCellLocation cellLocation, int networkType) {
    // Returns true when the cell is unusable. Cid and lac both zero are always rejected. The
    // special code rejects only cid -1, other known types reject -1 in either field, and unknown
    // types are rejected.
    if (cellLocation.getCid() == 0 && cellLocation.getLac() == 0) {
      return true;
    }
    
    if (CellLocationUpdater.isSpecialCellCode(networkType)) {
      return (cellLocation.getCid() == -1);
    } else if (CellLocationUpdater.isSupportedCellType(networkType) ||
               CellLocationUpdater.isValidCellType(networkType)) {
      return (cellLocation.getCid() == -1 || cellLocation.getLac() == -1);
    } else {
      log.debug("unsupported network type: " + networkType);
      return true;
    }
  }
  
  /**
   * Requests a cell location update and records whether the next update should be broadcast.
   */
  @Override
  public synchronized boolean requestUpdate(boolean private_api2) {
    CellLocationUpdater.requestLocationUpdate();
    // A later request overwrites an earlier flag; updateIfPending consumes and clears it.
    pendingUpdate = private_api2;
    return true;
  }
  
  protected synchronized void updateIfPending(boolean notify) {
    // Notifies if a request asked for it or the caller forces it; the flag is cleared either way.
    if (pendingUpdate || notify) {
      notifyListener();
    }
    pendingUpdate = false;
  }
  
  public synchronized boolean isListening() {
    return phoneStateListener != null;
  }
  
  @Override
  public String getName() {
    return "androidNative:AndroidCellAdapter";
  }
  
  /**
   * Returns the MCC and MNC of the current network operator
   *
   * @return the MCC and MNC, or <code>null</code> if they can't be determined
   */
  protected Pair<Integer, Integer> getMainCell() {
    // pull the MCC and MNC of the current (main) tower from the network operator
    
    String networkOperator = telephonyManager.getNetworkOperator();
    // Three MCC digits followed by the MNC, e.g. "12345" gives mcc 123 and mnc 45. Fewer than four
    // characters cannot hold both.
    if (networkOperator.length() < 4) {
      if (log.isDebugEnabled()) {
        log.debug("unable to parse getNetworkOperator(): " + networkOperator);
      }
      return null;
    }
    
    int mcc;
    int mnc;
    try {
      mcc = Integer.valueOf(networkOperator.substring(0, 3));
      mnc = Integer.valueOf(networkOperator.substring(3));
    } catch (NumberFormatException e) {
      log.error("couldn't parse mcc/mnc: " + networkOperator, e);
      return null;
    }
    if (log.isDebugEnabled()) {
      log.debug("main cell mcc: " + mcc + " mnc: " + mnc);
    }
    
    // 000/000 parses but is treated as no operator.
    if (mcc == 0 && mnc == 0) {
      log.debug("invalid mcc/mnc:");
      return null;
    }
    
    if (hasLteBandApi()) {
      Pair<Integer, Integer> matchMccMnc = WpsConfig.getLteExceptionMccMnc();
      // If the parsed pair matches the configured one and the band read equals the configured
      // band, the override pair replaces the parsed pair.
      if (mcc == matchMccMnc.first && mnc == matchMccMnc.second) {
        // get band
        Integer band = readLteBand();
        if (band != null && band.equals(WpsConfig.getLteExceptionBand())) {
          return WpsConfig.getLteOverrideMccMnc();
        }
      }
    }
    
    return Pair.create(mcc, mnc);
  }
  
	@Override
	public String toString() {
		return getName();
	}
}
