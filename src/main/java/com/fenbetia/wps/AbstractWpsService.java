/*
 * Runs the location service's background work on four worker-thread slots, each a LocationHolder,
 * and reports results and errors to caller callbacks. requestPeriodicLocation checks permission
 * and authorization. It then either pushes new parameters into the live PeriodicScanRunnable, or
 * stops it, lets RegistrationState refresh and starts a fresh scan thread. The refresh may start a
 * RegistrationRunnable in the registration slot, which calls back into setAuthentication to
 * publish a username-bearing authentication. substituteAuthentication later swaps that
 * authentication in for the registration user. The slot contents, registrationUser,
 * derivedAuthentication and the scan state are guarded by this object's lock.
 */
package com.fenbetia.wps;

import com.fenbetia.config.Tunables;
import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.app.PermissionCheck;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.util.GuardedList;
import com.fenbetia.wps.geofence.GeoFenceManager;
import com.fenbetia.wps.geofence.GeoFenceValues;
import com.fenbetia.wps.tiling.SnapshotManager;
import com.fenbetia.wps.tiling.TilingOptions;

import java.util.Collections;
import java.util.List;

abstract class AbstractWpsService {
  /**
   * each holder's location field is the thread running in that slot, or null; it is read and
   * replaced only under this object's lock, and startThread never replaces a thread that is still
   * alive.
   */
  private final LocationHolder locationThread = new LocationHolder(),
                               registrationThread = new LocationHolder(),
                               trackingThread = new LocationHolder(),
                               tilingThread = new LocationHolder();
  /**
   * written only through synchronized reportScanState; resetState puts TimestampedLocation.EMPTY
   * here.
   */
  private TimestampedLocation state;
  /**
   * set together with registrationUser in setAuthentication; substituteAuthentication hands it out
   * in place of any requestor equal to registrationUser.
   */
  private WPSAuthentication derivedAuthentication;
  private final Logger logger;

  protected final ContextSource context;
  final ScanScheduler2 dispatcher;
  final LocationEngine locationEngine;
  final PeriodicRemoteLocation remoteLocation;
  final RegistrationState registrationState;
  final RemoteRequestTracker eventHandler;
  private WPSAuthentication registrationUser;
  final GeoFenceManager geoFenceManager;
  volatile List listeners = Collections.emptyList();
  final GuardedList eventSignal = new GuardedList();
  private final GpsSearchController monitor;

  AbstractWpsService(final ContextSource context) {
    // initialize WPS settings
    WpsConfig.loadPrefixedSettings(context);

    // initialize Loggers
    Logger.init(context);
    logger = Logger.getLogger(getClass());
    logger.debug(Tunables.describe());

    this.context = context;
    this.derivedAuthentication = null;
    this.registrationUser = null;

    registrationState = new RegistrationState(this);

    // the same ScanScheduler is given to both the dispatcher and the LocationEngine, and the
    // SnapshotManager is shared by the engine and the RemoteRequestTracker, so these parts work on
    // common objects.
    ScanScheduler s = new ScanScheduler();
    monitor = new GpsSearchController();
    dispatcher = new ScanScheduler2(s, monitor);

    SnapshotManager sm = new SnapshotManager();
    locationEngine = new LocationEngine(context, null, null, TilingOptions.EMPTY, dispatcher, s,
                                        sm);

    eventHandler = new RemoteRequestTracker(sm);
    remoteLocation = new PeriodicRemoteLocation(context, eventHandler);
    geoFenceManager = GeoFenceManager.create(context);

    // starts from the same empty scan state that abortAll and abortLocationUpdates restore.
    resetState();
  }

  /**
   * the RegistrationRunnable is built on the calling thread before startThread runs, so with a
   * null keyAuthentication its constructor already reaches setAuthentication; a registration
   * thread that is still alive makes the callback get WPS_ERROR and onFinished instead.
   */
  void startRegistration(final WPSAuthentication authentication,
                         final WPSAuthentication keyAuthentication,
                         final RegistrationCallback callback) {
    startThread(registrationThread, callback, new RegistrationRunnable(this, authentication,
                                                                       keyAuthentication,
                                                                       callback));
  }

  /**
   * gives a real error to callback.onResult and returns its continuation; WPS_OK is refused with a
   * RuntimeException. A throwable from the callback is logged and becomes WPS_STOP, which ends a
   * retry loop such as the one in RegistrationRunnable.
   */
  protected static WPSContinuation dispatchError(final Logger logger,
                                                 final ResultCallback callback,
                                                 final WPSReturnCode error) {
    if (error == WPSReturnCode.WPS_OK) {
      throw new RuntimeException("error = " + error);
    }

    try {
      return callback.onResult(error);
    } catch (final Throwable e) {
      logger.info("", e);
      return WPSContinuation.WPS_STOP;
    }
  }

  /**
   * a null error means only onFinished is called.
   */
  protected static void dispatchCompletion(final Logger logger,
                                           final ResultCallback callback) {
    dispatchResult(logger, callback, null);
  }

  void dispatchDone(final ResultCallback callback) {
    dispatchCompletion(logger, callback);
  }

  private void dispatchFailure(final ResultCallback callback,
                               final WPSReturnCode failure) {
    dispatchResult(logger, callback, failure);
  }

  synchronized void reportScanState(final TimestampedLocation state) {
    this.state = state;
  }

  /**
   * stops the threads in the given slots and waits for them to end. The slots are emptied under
   * the lock, but cancelling and joining happen outside it, because running tasks call
   * synchronized methods here (RegistrationRunnable reaches setAuthentication) and joining while
   * holding the lock could never finish.
   */
  private void abortThreads(final LocationHolder... holders) {
    final int holdersCount = holders.length;
    final StoppableThread[] hs = new StoppableThread[holdersCount];

    synchronized (this) {
      int i = 0;

      for (LocationHolder h : holders) {
        hs[i++] = h.location;
        h.location = null;
      }
    }

    final boolean outputLog = logger.isDebugEnabled();

    // every thread is cancelled before any is joined, so they wind down side by side rather than
    // one after another.
    for (int i = 0; i < holdersCount; ++i) {
      final StoppableThread h = hs[i];

      if (h != null && h.isAlive()) {
        // a task aborting its own slot would join itself forever, so this is refused.
        if (h.equals(Thread.currentThread())) {
          throw new IllegalStateException("aborting current thread");
        }

        if (outputLog) {
          logger.debug("aborting thread " + h);
        }

        h.cancel();
      }
    }

    for (final Thread h : hs) {
      if (h != null && h.isAlive()) {
        if (outputLog) {
          logger.debug("waiting for thread " + h + " to complete...");
        }

        try {
          h.join();
        } catch (final InterruptedException e) {
          logger.info("" + h, e);
        }

        if (outputLog) {
          logger.debug("done waiting for thread " + h);
        }
      }
    }
  }

  private boolean isAuthorized(final WPSAuthentication authentication) {
    return registrationState.isAuthenticationValid(authentication);
  }

  /**
   * on failure the callback gets WPS_ERROR_UNAUTHORIZED and then onFinished, and the caller must
   * return without starting work.
   */
  private boolean checkAuthorized(final WPSAuthentication authentication,
                                  final ResultCallback callback) {
    if (!isAuthorized(authentication)) {
      dispatchFailure(callback, WPSReturnCode.WPS_ERROR_UNAUTHORIZED);
      return false;
    }

    return true;
  }

  /**
   * true only when a live scan thread runs a PeriodicScanRunnable with a LocationSession and that
   * runnable accepts the parameters; any other outcome makes requestPeriodicLocation restart the
   * scan.
   */
  private boolean updateParameters(final RequestParams parameters) {
    final PeriodicScanRunnable periodic = getActivePeriodic();
    if (periodic == null) {
      return false;
    }

    if (!(periodic.getSession() instanceof LocationSession)) {
      return false;
    }

    return periodic.updateParameters(parameters);
  }

  /**
   * success is set before the return so the finally block, which also runs on that return, reports
   * nothing. A live thread in the slot, or any throwable while creating or starting the new one,
   * gives the callback WPS_ERROR plus onFinished and returns false.
   */
  private boolean startThread(final LocationHolder location,
                              final ResultCallback callback,
                              final ServiceTask serviceTask) {
    boolean success = false;

    try {
      synchronized (this) {
        Thread h = location.location;

        if (h != null && h.isAlive()) {
          logger.warn("thread " + h + " already running, won't start new thread");
        } else {
          location.location = new StoppableThread(serviceTask);
          location.location.start();
          success = true;

          return true;
        }
      }
    } catch (Throwable e) {
      logger.warn("couldn't start thread for " + serviceTask, e);
    } finally {
      if (!success) {
        dispatchFailure(callback, WPSReturnCode.WPS_ERROR);
      }
    }

    return false;
  }

  private WPSAuthentication mapAuthentication(final WPSAuthentication authentication) {
    return registrationState.getEffectiveAuthentication(authentication);
  }

  /**
   * with a non-null error the callback sees onResult and then onFinished; the continuation is
   * dropped here, and a throwable from onFinished is only logged.
   */
  protected static void dispatchResult(final Logger logger,
                                       final ResultCallback callback,
                                       final WPSReturnCode error) {
    if (error != null) {
      dispatchError(logger, callback, error);
    }

    try {
      callback.onFinished();
    } catch (final Throwable e) {
      logger.info("", e);
    }
  }

  private synchronized void applyAuthentication(final WPSAuthentication authentication) {
    locationEngine.setAuth(authentication);
  }

  public static GeoFenceProperties createFactory() {
    return new GeoFenceValues();
  }

  /**
   * null authentication or no live PeriodicScanRunnable gives false; otherwise the running scan
   * decides.
   */
  private boolean tryAuthenticate(final WPSAuthentication authentication) {
    if (authentication == null) {
      return false;
    }

    final PeriodicScanRunnable periodic = getActivePeriodic();
    if (periodic == null) {
      return false;
    }

    return periodic.updateAuthentication(authentication);
  }

  /**
   * example: after setAuthentication(u, d), a requestor equal to u returns d, any other requestor
   * comes back unchanged, and before any setAuthentication every requestor is returned as is.
   */
  final synchronized WPSAuthentication substituteAuthentication(final WPSAuthentication requestor) {
    if (requestor == null) {
      throw new IllegalArgumentException("authentication cannot be null");
    } else if (registrationUser == null) {
      return requestor;
    } else {
      return requestor.equals(registrationUser) ? derivedAuthentication : requestor;
    }
  }

  private void abortLocationUpdates() {
    logger.debug("aborting location updates...");
    abortThreads(locationThread);
    resetState();
  }

  final void abortRegistration() {
    logger.debug("aborting registration...");
    abortThreads(registrationThread);
  }

  /**
   * the slot is read under the lock but liveness is checked outside it; a finished thread or a
   * non-periodic task yields null.
   */
  private PeriodicScanRunnable getActivePeriodic() {
    StoppableThread threadHolder;
    synchronized (this) {
      threadHolder = locationThread.location;
    }

    if (threadHolder == null) {
      return null;
    } else if (!threadHolder.isAlive()) {
      return null;
    }

    final ServiceTask task = threadHolder.getTask();
    if (!(task instanceof PeriodicScanRunnable)) {
      return null;
    } else {
      return (PeriodicScanRunnable)task;
    }
  }

  /**
   * re-sends the current registration user's effective authentication to a running scan; false
   * when no registration user is set or no scan runs.
   */
  final boolean refreshSession() {
    return tryAuthenticate(registrationState.getRegistrationUser());
  }
  final void refreshEngine() {
    registrationState.refresh();
  }

  protected boolean isRegistrationEnabled() {
    return true;
  }

  protected boolean usesFallback() {
    return false;
  }

  /**
   * the geofence is stored before eventSignal is signalled; that signal is also handed to each
   * PeriodicScanRunnable started here, so a running scan can react to the change.
   */
  public WPSGeoFence.Handle addGeoFence(final WPSGeoFence fence, final GeoFenceCallback callback) {
    if (fence == null || callback == null) {
      throw new IllegalArgumentException("geofence and callback should not be null");
    }

    checkPermission();


    final WPSGeoFence.Handle h = geoFenceManager.addGeoFence(fence, callback);
    eventSignal.notifyListener();

    return h;
  }

  public WPSReturnCode removeGeoFence(final WPSGeoFence.Handle h) {
    // a null handle returns WPS_GEOFENCE_ERROR without touching the manager or signalling.
    if (h == null) {
      return WPSReturnCode.WPS_GEOFENCE_ERROR;
    }

    final WPSReturnCode r = geoFenceManager.removeGeoFence(h);
    eventSignal.notifyListener();
    return r;
  }

  /**
   * called by RegistrationRunnable whenever it picks a username: caller is the registration user
   * and derived carries the username. Remote location is started each time, and when
   * RegistrationState has a registration user the derived authentication goes straight into any
   * running scan.
   */
  protected synchronized void setAuthentication(final WPSAuthentication caller,
                                                final WPSAuthentication derived) {
    if (logger.isDebugEnabled()) {
      logger.debug("using authentication " + derived);
    }

    if (this.registrationUser != null && !this.registrationUser.equals(caller)) {
      logger.warn("two different registration users are risky...");
    }

    this.registrationUser = caller;
    this.derivedAuthentication = derived;

    remoteLocation.start();

    if (!registrationState.isUnset()) {
      tryAuthenticate(derived);
    }
  }

  public void requestPeriodicLocation(final WPSAuthentication authentication,
                                      final WPSStreetAddressLookup lookup,
                                      long period, final int updates,
                                      final WPSPeriodicLocationCallback callback) {
    if (callback == null) {
      throw new IllegalArgumentException("callback cannot be null");
    }

    checkPermission();

    try {
      if (!checkAuthorized(authentication, callback)) {
        return;
      }

      // example: a period of 200 becomes 500; 500 or more is kept.
      if (period < 500) {
        logger.warn("requested period " + period + " < 500ms, increasing to 500ms");
        period = 500;
      }

      final WPSAuthentication map1 = mapAuthentication(authentication);
      final RequestParams parameters =
          new RequestParams(map1, callback, period, updates, lookup);

      if (updateParameters(parameters)) {
        // the active PeriodicScanRunnable handled it, exit
        return;
      }

      // restart path: the old scan thread is stopped and the state reset before refreshEngine, so
      // the new thread starts in an empty slot.
      abortLocationUpdates();
      refreshEngine();

      // mapped again because refreshEngine can start registration, whose RegistrationRunnable
      // constructor calls setAuthentication on this thread, so the derived authentication may now
      // replace the registration user.
      final WPSAuthentication map2 = mapAuthentication(authentication);
      applyAuthentication(map2);

      // create a new thread that will run PeriodicScanRunnable
      startThread(locationThread, callback,
                  new PeriodicScanRunnable(context, dispatcher, geoFenceManager,
                                           eventSignal, usesFallback(),
                                           isRegistrationEnabled(),
                                           new LocationSession(this, context, callback,
                                                               new RequestParams(map2, callback,
                                                                                 period, updates,
                                                                                 lookup))));
    } catch (final Throwable e) {
      logger.warn("getPeriodicLocation() failed with exception", e);
      // clearing a failed registration status may let the next refresh try registration again
      // without waiting out the retry delay.
      registrationState.clearFailedStatus();
      dispatchFailure(callback, WPSReturnCode.WPS_ERROR);
    }
  }

  /**
   * an undecodable key throws IllegalArgumentException; otherwise any running registration is
   * aborted and the key becomes the registration user.
   */
  public void setApiKey(final String apiKey) {
    registrationState.setRegistrationKey(apiKey);
  }

  public void requestTiling(final String filter,
                            final long cellWidth, final long cellHeight,
                            final TilingListener callback) {
    try {
      // location updates stop before the tiling options change; this method reports failures only
      // to the log.
      abortLocationUpdates();
      locationEngine.updateTilingParams(new TilingOptions(filter, cellWidth, cellHeight,
        new ForwardingTilingListener(this, callback)));
    } catch (final Throwable e) {
      logger.warn("setTiling() failed with exception", e);
    }
  }

  public void abortAll() {
    logger.debug("aborting...");
    abortThreads(locationThread, registrationThread, trackingThread, tilingThread);
    resetState();
  }

  private void resetState() {
    reportScanState(TimestampedLocation.EMPTY);
  }

  /**
   * throws SecurityException instead of reporting through a callback, so callers see it before any
   * work starts.
   */
  private void checkPermission() {
    if (PermissionCheck.get(context).hasLocationPermission()) {
      return;
    }

    throw new SecurityException("caller does not have permission to access location");
  }
}
