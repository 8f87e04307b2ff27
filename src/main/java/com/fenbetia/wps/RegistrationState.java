/*
 * Tracks registration of the service's registration user, which is set from an API key. It keeps
 * the last status, whether an attempt runs, when the last one ended and which server URL it used.
 * refresh drops a registration whose server URL changed and, when allowed, starts one through
 * service.startRegistration. The callback passed there records errors and success and ends the
 * attempt on onFinished. The object also tells AbstractWpsService whether a caller's
 * authentication is acceptable and which one to use.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.http.Transport;
import com.fenbetia.spi.report.Logger;

/**
 * tracks the status of registrations
 */
final class RegistrationState {
  final AbstractWpsService service;

  private final Logger logger;
  private WPSReturnCode status;
  private boolean registering;
  private Timestamp lastAttemptTime;
  private String registeredServerUrl;
  private WPSAuthentication registrationUser;

  RegistrationState(final AbstractWpsService service) {
    this.service = service;
    logger = Logger.getLogger(RegistrationState.class);
    status = null;
    registering = false;
  }

  private synchronized void setStatus(final WPSReturnCode status) {
    this.status = status;
    if (status == WPSReturnCode.WPS_OK) {
      logger.debug("registered");
    } else {
      logger.error("registration error: " + status);
    }
  }

  /**
   * with a registration user set, callers pass null, as isAuthenticationValid enforces, and the
   * registration user takes its place.
   */
  private synchronized WPSAuthentication resolveAuthentication(final WPSAuthentication
                                                               authentication) {
    if (registrationUser == null) {
      return authentication;
    }

    assert authentication == null;
    return registrationUser;
  }

  /**
   * skips when there is no registration user, registration already succeeded, an attempt runs, or
   * the retry delay has not passed. If the thread cannot start, the failure path still calls
   * onResult and onFinished, so registering is cleared.
   */
  private synchronized void maybeRegister() {
    if (registrationUser == null || status == WPSReturnCode.WPS_OK || registering ||
        !canRetryNow()) {
      return;
    }

    registering = true;
    registeredServerUrl = Transport.getServerUrl();
    service.startRegistration(registrationUser, null, new RegistrationCallback() {
        // called on a registration error.  returning WPS_CONTINUE keeps the registration going
        @Override
        public WPSContinuation onResult(final WPSReturnCode error) {
          setStatus(error);
          return WPSContinuation.WPS_CONTINUE;
        }

        // called when the registration process is over, regardless of whether it succeeded
        // or not
        @Override
        public void onFinished() {
          finishAttempt();
        }

        // called when the registration process succeeds
        @Override
        public void handleSuccess() {
          setStatus(WPSReturnCode.WPS_OK);
        }
      });
  }

  private synchronized boolean isServerUrlCurrent() {
    if (registrationUser == null) {
      return true;
    } else if (registeredServerUrl == null) {
      logger.debug("server url was not set");
      return false;
    } else if (!registeredServerUrl.equals(Transport.getServerUrl())) {
      logger.debug("server url changed");
      return false;
    } else {
      return true;
    }
  }

  /**
   * false and no change without a registration user; otherwise lastAttemptTime is overwritten
   * before a running registration is aborted.
   */
  private synchronized boolean claimAttempt() {
    if (registrationUser == null) {
      return false;
    }

    lastAttemptTime = Timestamp.before(4611686018427387903L);
    return true;
  }

  private synchronized void clearState() {
    status = null;
    lastAttemptTime = null;
    registering = false;
    registeredServerUrl = null;
  }

  private boolean canRetryNow() {
    Timestamp lastAttemptTime = this.lastAttemptTime;
    // example: with a getRemoteUnauthorizedTimeout of 60000 ms and 20000 ms since the last
    // attempt, no retry yet; with no timestamp, retry at once.
    if (lastAttemptTime != null &&
        lastAttemptTime.elapsed() < WpsConfig.getRemoteUnauthorizedTimeout()) {
      logger.debug("not enough time elapsed since last registration attempt");
      return false;
    }

    return true;
  }

  /**
   * called from onFinished, so the retry delay counts from the end of an attempt.
   */
  synchronized final void finishAttempt() {
    lastAttemptTime = Timestamp.obtain();
    registering = false;
  }

  void setRegistrationUser(final WPSAuthentication mapping) {
    if (!UsernameGenerator.isValidAuthentication(mapping)) {
      throw new IllegalArgumentException("invalid registration user");
    }

    claimAttempt();
    // runs outside this lock: the registration thread's callbacks synchronize on this object, so
    // joining it while holding the lock could not finish.
    service.abortRegistration();

    synchronized(this) {
      clearState();
      registrationUser = mapping;
      if (logger.isDebugEnabled()) {
        logger.debug("registration user set to: " + mapping);
      }
    }
  }

  void setRegistrationKey(final String apiKey) {
    String key = UsernameGenerator.decodeKey(apiKey);
    if (key == null) {
      throw new IllegalArgumentException("invalid key");
    }

    // the key is used as both key and username, with the decoded value as realm.
    setRegistrationUser(new WPSAuthentication(apiKey, apiKey, key));
  }

  synchronized boolean isUnset() {
    return registrationUser == null;
  }

  synchronized WPSAuthentication getRegistrationUser() {
    return isUnset() ? null : getEffectiveAuthentication(null);
  }

  synchronized boolean isAuthenticationValid(final WPSAuthentication authentication) {
    if (registrationUser != null) {
      if (authentication != null) {
        logger.error("registration user is set, authentication must be null");
        return false;
      }
    } else if (!UsernameGenerator.isValidAuthentication(authentication)) {
      logger.error("authentication is invalid");
      return false;
    }

    return true;
  }

  WPSAuthentication getEffectiveAuthentication(final WPSAuthentication authentication) {
    return service.substituteAuthentication(resolveAuthentication(authentication));
  }

  void refresh() {
    if (!isServerUrlCurrent()) {
      clearRegistration();
    }

    maybeRegister();
  }

  synchronized WPSReturnCode getStatus() {
    // without a registration user there is nothing to register, so this reports WPS_OK.
    return (registrationUser == null) ? WPSReturnCode.WPS_OK : status;
  }

  /**
   * clears only a failed attempt that was running; registering is checked again after the abort,
   * since another refresh may have started one, and the null lastAttemptTime lets the next refresh
   * retry at once.
   */
  void clearFailedStatus() {
    synchronized (this) {
      if (registrationUser == null) {
        return;
      }

      if (!registering) {
        return;
      }
    }

    service.abortRegistration();

    synchronized (this) {
      if (status == WPSReturnCode.WPS_OK) {
        return;
      }

      if (registering) {
        return;
      }

      status = null;
      lastAttemptTime = null;
    }
  }

  void clearRegistration() {
    if (!claimAttempt()) {
      return;
    }

    service.abortRegistration();
    clearState();
  }
}
