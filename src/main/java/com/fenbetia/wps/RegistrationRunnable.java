/*
 * Registers a username with the remote service on the registration thread and reports the outcome
 * to a RegistrationCallback. With no keyAuthentication, the constructor already generates
 * usernames, compares them with saved ones and publishes a first choice through
 * service.setAuthentication. run then keeps generating, choosing and registering in a loop,
 * sleeping on an EventSelector between tries. Connection events and doWork both wake that sleep,
 * and doWork also shuts down the RemoteLocator so a blocking register call can return. run ends by
 * calling service.dispatchDone, which delivers onFinished.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.connection.ConnectionMonitor;
import com.fenbetia.spi.connection.ConnectionInfo.ConnectionState;
import com.fenbetia.spi.connection.ConnectionStateFilter;
import com.fenbetia.spi.http.Transport;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.util.CollectionUtils;
import com.fenbetia.util.EventSelector;
import com.fenbetia.util.GuardedList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

/**
 * this class is run by the registration thread.  it automatically tries to find an active
 * username, or if necessary generate a new username.
 */
final class RegistrationRunnable implements ServiceTask {
  final AbstractWpsService service;

  private final Logger logger;
  private final UsernameGenerator registrationStore;
  private final RemoteLocator waiter;
  private final WPSAuthentication authentication;
  private final WPSAuthentication keyAuthentication;
  private final RegistrationCallback callback;
  private final GuardedList wakeSignal;
  private final EventSelector sleeper;
  /**
   * last result of generateUsernames; while it is true and the IMEI wait has not timed out, the
   * loop holds off choosing a username.
   */
  private boolean generating;
  /**
   * set only when keyAuthentication is null; run reads these lists only on paths reached without a
   * given key authentication.
   */
  private List generatedUsernames;
  private List savedUsernames;
  /**
   * written by doWork and read by isCancelled, both under this object's lock.
   */
  private boolean cancelled;

  /**
   * @param service info about the calling service
   * @param authentication the remote authentication
   * @param keyAuthentication the authentication to register, or null to generate a username
   * @param callback the callback that will be notified when registration is complete
   */
  RegistrationRunnable(final AbstractWpsService service,
                       final WPSAuthentication authentication,
                       final WPSAuthentication keyAuthentication,
                       final RegistrationCallback callback) {
    this.service = service;
    logger = Logger.getLogger(RegistrationRunnable.class);
    registrationStore = new UsernameGenerator(service.context, Transport.getServerUrl());
    waiter = new RemoteLocator();
    this.authentication = authentication;
    this.keyAuthentication = keyAuthentication;
    this.callback = callback;
    wakeSignal = new GuardedList();
    sleeper = new EventSelector(wakeSignal);
    generating = false;

    if (keyAuthentication == null) {
      // If we need to generate a username, we generate a whole list of them.  If all generated
      // usernames are among the saved usernames, the saved authentication is used instead.
      generatedUsernames = new ArrayList();
      generating = registrationStore.generateUsernames(generatedUsernames);
      savedUsernames = registrationStore.loadUsernames(authentication);
      List usernames;
      // example: generated [a] with saved [a, b] picks the saved list; generated [c] with the same
      // saved list picks the generated one; both empty publishes the empty username.
      if (!generatedUsernames.isEmpty()) {
        if (!savedUsernames.isEmpty() &&
            CollectionUtils.isSubsetOf((Collection)generatedUsernames, (Collection)savedUsernames)) {
          logger.debug("using saved authentication");
          usernames = savedUsernames;
        } else {
          logger.debug("using generated authentication");
          usernames = generatedUsernames;
        }
      } else if (!savedUsernames.isEmpty()) {
        logger.debug("using saved authentication");
        usernames = savedUsernames;
      } else {
        logger.debug("using no authentication (temporarily)");
        usernames = null;
      }

      updateUsername((usernames != null) ? (String)usernames.get(0) : "");
    }
  }

  /**
   * pairs the username with the key and realm of authentication; the empty string withdraws the
   * username after cancellation, a STOP answer or an unauthorized error. Nothing happens when a
   * key authentication was given.
   */
  private void updateUsername(final String username) {
    if (keyAuthentication != null) {
      return;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("new username: " + username);
    }

    service.setAuthentication(authentication,
                              new WPSAuthentication(authentication.getKey(), username,
                                                    authentication.getRealm()));
  }

  private synchronized boolean isCancelled() {
    return cancelled;
  }

  private void notifySuccess() {
    try {
      callback.handleSuccess();
    } catch (Throwable e) {
      logger.info("", e);
    }
  }

  /**
   * signals the running registration to stop.
   */
  @Override
  public void doWork() {
    // this signals the remote request to abort.
    waiter.shutdown();

    // this wakes up any pending sleep in the request thread.
    synchronized (this) {
      // flag and signal share the lock isCancelled takes, so run sees the cancellation once its
      // sleep returns.
      cancelled = true;
      wakeSignal.notifyListener();
    }
  }

  /**
   * this is what runs in the request thread.
   */
  @Override
  public void run() {
    Timestamp startTimer = Timestamp.obtain();
    // captured once so a server URL that changes during the loop can be detected.
    String serverUrl = registrationStore.getNamespace();
    String mac = null;

    ConnectionMonitor connectionMonitor = null;
    try {
      connectionMonitor = ConnectionMonitor.create(service.context);
      // connection events, filtered on the CONNECTED and IDLE states, feed the same sleeper as
      // wakeSignal, so a connectivity change ends the wait between attempts early.
      connectionMonitor.setListener(new ConnectionStateFilter(EnumSet.of(ConnectionState.CONNECTED,
                                                                         ConnectionState.IDLE)));
      connectionMonitor.attach(sleeper);
      connectionMonitor.startMonitoring();

      WPSAuthentication user = keyAuthentication;
      // true until WpsConfig.getMacFallbackTimeout() has passed since startTimer; while true, the
      // loop may wait for more usernames and does not report a missing user as an error.
      boolean waitingForImei = true;
      while (true) {
        // if a username wasn't predetermined, determine the username now
        if (user == null) {
          // regenerates when nothing was generated yet, or when the wait has timed out and the
          // generator still returned true.
          if (generatedUsernames.isEmpty() || (!waitingForImei && generating)) {
            generating = registrationStore.generateUsernames(generatedUsernames);
          }

          if (!generatedUsernames.isEmpty()) {
            boolean keepWaiting = waitingForImei && generating;
            if (!savedUsernames.isEmpty() &&
                CollectionUtils.isSubsetOf((Collection)generatedUsernames,
                                           (Collection)savedUsernames)) {
              logger.debug("switching to saved authentication");
              updateUsername((String)savedUsernames.get(0));

              // once waiting is over, the saved choice is final: no server registration happens
              // and success is reported.
              if (!keepWaiting) {
                logger.debug("saved authentication confirmed");
                if (generatedUsernames.size() > savedUsernames.size()) {
                  registrationStore.saveUsernames(authentication,
                      CollectionUtils.union(savedUsernames, generatedUsernames));
                }
                notifySuccess();
                break;
              }

              logger.debug("waiting for more usernames to confirm saved authentication");
            } else if (!keepWaiting) {
              logger.debug("switching to generated authentication");
              user = new WPSAuthentication(authentication.getKey(),
                                           (String)generatedUsernames.get(0),
                                           authentication.getRealm());
              updateUsername(user.getUsername());
            } else {
              logger.debug("waiting for more usernames before registering");
            }
          }
        } else {
          assert !user.hasKey();
        }

        String unauthorizedReason = "";
        if (user != null) {
          // a chosen user carrying a key needs no server registration: the generated usernames are
          // saved, remote location starts and success ends the loop.
          if (user.hasKey()) {
            assert keyAuthentication == null;

            logger.debug("successfully generated username for key");

            registrationStore.saveUsernames(authentication, generatedUsernames);

            service.remoteLocation.start();
            notifySuccess();
            break;
          }

          // the MAC prefix is fetched once, on the first registration attempt.
          if (mac == null) {
            mac = registrationStore.getMacPrefix();
          }

          if (logger.isDebugEnabled()) {
            logger.debug("registering " + user + " with " + authentication);
          }

          // an empty URL, or one that differs from the URL captured at start, ends the loop with
          // WPS_ERROR_SERVER_UNAVAILABLE instead of retrying.
          if (serverUrl.length() == 0) {
            logger.debug("server url is not set");
            AbstractWpsService.dispatchError(logger, callback,
                                             WPSReturnCode.WPS_ERROR_SERVER_UNAVAILABLE);
            break;
          } else if (!serverUrl.equals(Transport.getServerUrl())) {
            logger.error("server url changed during registration");
            AbstractWpsService.dispatchError(logger, callback,
                                             WPSReturnCode.WPS_ERROR_SERVER_UNAVAILABLE);
            break;
          } else {
            WPSReturnCode registrationError = waiter.register(authentication, user, mac);
            if (registrationError == WPSReturnCode.WPS_OK) {
              logger.debug("successfully registered");

              // the store is only updated on the generated path; a given key authentication leaves
              // it alone.
              if (keyAuthentication == null) {
                registrationStore.saveUsernames(authentication, generatedUsernames);
              }

              service.remoteLocation.start();
              notifySuccess();
              break;
            }

            // cancellation is checked before the callback, so an aborted request is not reported
            // as an error.
            if (isCancelled()) {
              logger.debug("aborted during request");
              updateUsername("");
              break;
            }

            if (logger.isDebugEnabled()) {
              logger.debug("invoking registration handleError: " + registrationError);
            }

            // the callback decides whether to retry: WPS_STOP, also returned when the callback
            // throws, ends the loop, while WPS_ERROR_UNAUTHORIZED ends it whatever the callback
            // answered.
            WPSContinuation result =
                AbstractWpsService.dispatchError(logger, callback, registrationError);
            if (result == WPSContinuation.WPS_STOP) {
              logger.debug("stop returned from callback");
              updateUsername("");
              break;
            }

            if (registrationError == WPSReturnCode.WPS_ERROR_UNAUTHORIZED) {
              logger.debug("WPS_ERROR_UNAUTHORIZED: stopping");
              updateUsername("");
              break;
            }
          }
        } else if (!waitingForImei) {
          // still no user after the IMEI wait: WPS_ERROR goes to the callback, which may stop the
          // loop or let it retry after the sleep.
          WPSReturnCode error = WPSReturnCode.WPS_ERROR;
          if (logger.isDebugEnabled()) {
            logger.debug("invoking registration handleError: " + error);
          }

          if (AbstractWpsService.dispatchError(logger, callback, error) == WPSContinuation.WPS_STOP) {
            logger.debug("stop returned from callback");
            break;
          }
        }

        // wait a random period between 10 and 20 seconds before trying again.  while waiting for
        // the IMEI, wait until WpsConfig.getMacFallbackTimeout() has elapsed or an event arrives,
        // whichever comes first
        long sleepInterval;
        // example: Math.random() of 0.37 gives 10 + 3 = 13, so 13000 ms, and the result always
        // lies between 10000 and 19000 ms. While waiting, a fallback timeout of 30000 ms with
        // 12000 ms elapsed gives 18000 ms, and an overdue timer gives 0.
        if (!waitingForImei) {
          sleepInterval = (10 + (long)(10.0 * Math.random())) * 1000L;
        } else {
          sleepInterval = Math.max(WpsConfig.getMacFallbackTimeout() - startTimer.elapsed(), 0L);
        }

        if (logger.isDebugEnabled()) {
          if (!waitingForImei) {
            // only prefixes the log text.
            unauthorizedReason = "not ";
          }
          logger.debug(unauthorizedReason + "waiting for IMEI, will retry registration in " +
                       sleepInterval + "ms");
        }

        if (sleeper.select(sleepInterval).isEmpty()) {
          logger.debug("sleep time reached without an event");
        } else {
          logger.debug("woken from sleep because of event");
        }

        // checked after the sleep, so the first pass after timing out regenerates usernames and
        // may report errors.
        if (waitingForImei && startTimer.elapsed() >= WpsConfig.getMacFallbackTimeout()) {
          logger.debug("timed out waiting for IMEI");
          waitingForImei = false;
        }

        // a cancellation that arrived during the sleep ends the loop here, leaving the published
        // username as is.
        if (isCancelled()) {
          logger.debug("aborted while sleeping");
          break;
        }
      }
    } catch (Throwable e) {
      // any throwable becomes WPS_ERROR on the callback, and the connection monitor is stopped in
      // every case.
      logger.warn("RegistrationRunnable failed with exception", e);
      AbstractWpsService.dispatchError(logger, callback, WPSReturnCode.WPS_ERROR);
    } finally {
      if (connectionMonitor != null) {
        connectionMonitor.stopMonitoring();
      }
    }

    logger.debug("invoking registration done");

    // reached after success, stop, cancellation and failure alike, so the callback always learns
    // the attempt is over.
    service.dispatchDone(callback);
  }
}
