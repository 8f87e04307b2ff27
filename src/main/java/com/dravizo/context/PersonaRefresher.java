/*
 * Fetches the user's persona from the server and keeps the latest result for getPersona. refresh()
 * stores the caller's operation. It sends a demographics request at once when the last fix is
 * usable; otherwise it registers for location and sends on the first fix or location error. The
 * response arrives through DemographicsCallback on the scheduler. onDemographicsResponse then maps
 * it to a persona or an error code, finishes the stored operation and clears it.
 */
package com.dravizo.context;

import com.fenbetia.spi.report.Logger;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.LocationFix;
import com.fenbetia.wps.WPSReturnCode;

import java.net.HttpURLConnection;

/**
 * Manages the automated persona refresh process.
 */
class PersonaRefresher implements LocationClient {
  private final Logger logger = Logger.forClass(PersonaRefresher.class);

  final FenceStore context;

  private final RequestSender requester = new RequestSender();

  /** Keeps track of the last received location. */
  private LocationFix lastLocation = new LocationFix();

  private DemographicsRequest request;

  /**
   * Non-null while a refresh is pending; postResult finishes it and stopRefresh clears it.
   */
  private CompletableTask refreshOperation;

  /** Latest persona.  Default is error 1005 until a persona is received. */
  private volatile Pair persona = Pair.of(1005, null);

  PersonaRefresher(final FenceStore context) {
    this.context = context;
  }

  /**
   * clear decides whether the error replaces the stored persona. Unauthorized keys and empty
   * personas replace it; a server outage keeps the previous persona.
   */
  private void postError(final int error, final boolean clear) {
    final Pair result = Pair.of(error, null);
    this.postResult(result, clear);
  }

  private void postPersona(final Persona source) {
    final Pair result = Pair.of(0, source);
    this.postResult(result, true);
  }

  /**
   * Always finishes the pending operation with the code and value; retain also makes the pair the
   * result of getPersona.
   */
  private void postResult(final Pair result, final boolean retain) {
    if (retain) {
      this.persona = result;
    }
    this.refreshOperation.finish((Integer) result.first, result.second);
  }

  /**
   * The checks run in order. A 401 gives 1000, and any other non-200 gives 1001. An unparsable or
   * empty body gives 1003. Otherwise the persona is stamped with the request's secret and posted
   * with code 0. The finally block clears the operation on every path, including exceptions.
   */
  final void onDemographicsResponse(final byte[] response, final int responseCode,
                                    final String secret) {
    try {
      this.logger.debug("handling DemographicsRS");

      if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
        this.logger.error("the key is unauthorized");
        this.postError(1000, true);
        return;
      }

      if (responseCode != HttpURLConnection.HTTP_OK) { // 200
        if (this.logger.isErrorEnabled()) {
          this.logger.error("server is unavailable: " + responseCode);
        }
        this.postError(1001, false);
        return;
      }

      final DemographicsResult result =
          this.context.codec.parsePersona(response);

      if (result == null || result.isEmpty()) {
        this.logger.error("persona is unavailable");
        this.postError(1003, true);
        return;
      }

      // The secret lets getPersona later reject this persona once the identity's secret changes.
      result.setUserId(secret);

      final Persona replacement = result.build();

      if (this.logger.isDebugEnabled()) {
        this.logger.debug("received type " + replacement.source.ordinal() + " persona");
      }

      if (this.logger.isInfoEnabled()) {
        this.logger.info("triggering persona update: " + replacement);
      }

      this.postPersona(replacement);
    } finally {
      this.stopRefresh();
    }
  }

  private void stopRefresh() {
    this.logger.debug("stopping persona refresh");
    this.refreshOperation = null;
  }

  private static final boolean assertionsOff;

  static {
    assertionsOff = true;
  }

  private void startRefresh(final CompletableTask operation) {
    this.logger.debug("starting persona refresh");
    if (!assertionsOff && this.isRefreshing()) {
      throw new AssertionError();
    }

    this.requestLocation();

    this.refreshOperation = operation;
  }

  /**
   * Captures the identity now and hands it to the callback, so the response is stamped with this
   * secret. fix is null after a location error.
   */
  private void requestDemographics(final LocationFix fix) {
    this.logger.debug("sending demographics request");
    final UserIdentity session = this.context.userIdManager.buildIdentity();
    this.logger.debug("tracking id: " + session.secret);
    final byte[] content = this.context.codec.encodeSubscription(
        this.context.settings.getKey(), session, fix);
    final String type = "demographics";
    final String url = this.context.codec.getVersion();
    request = requester.postAsync(content, type, true, url,
        new DemographicsCallback(this, session));
  }

  private boolean isRefreshing() {
    return this.refreshOperation != null;
  }

  /**
   * Reuses lastLocation when ContextUtils accepts it; otherwise registers with the location
   * engine, whose onLocation or onError callback sends the request.
   */
  private void requestLocation() {
    if (ContextUtils.isUsableFix(lastLocation)) {
      this.logger.debug("refreshing persona using last location");
      this.requestDemographics(lastLocation);
    } else {
      this.logger.debug("starting location updates for persona refresh");
      this.context.locationEngine.addClient(this);
    }
  }

  /**
   * @return the current persona status and persona
   */
  Pair getPersona() {
    // Read once from the volatile field, so every check below works on the same pair.
    final Pair current = this.persona;
    final Persona persona = (Persona) current.second;

    if (persona == null) {
      this.logger.debug("current persona is null");
      return current;
    }

    // Only user-sourced personas are tied to an identity; personas from other sources are returned
    // as stored.
    if (persona.source != PersonaSource.USER) {
      this.logger.debug("current persona is not user sourced");
      return current;
    }

    final String personaId = persona.userId;
    // Example: a persona stamped with secret S is returned while buildIdentity() still yields S.
    // Otherwise 1005 is returned, and the stored pair stays unchanged.
    if (personaId != null && personaId.equals(this.context.userIdManager.buildIdentity().secret)) {
      this.logger.debug("returning user sourced persona");
      return current;
    }

    // force error 1005 if user opted out or trackingId has changed
    if (this.logger.isDebugEnabled()) {
      this.logger.debug("not returning persona because opted out or trackingId has changed");
    }
    return Pair.of(1005, null);
  }

  /**
   * Refreshes the user persona.  An operation already in progress is aborted and replaced.
   *
   * @param operation The operation to report the result to.
   */
  void refresh(final CompletableTask operation) {
    // An operation already in flight is marked with status 1004 and replaced without sending a new
    // request; the pending response then finishes the new operation instead.
    if (this.isRefreshing()) {
      this.logger.error("aborting operation already in progress");
      this.refreshOperation.setStatus(1004);
      this.refreshOperation = operation;
      return;
    }
    this.startRefresh(operation);
  }

  @Override
  public void onError(final WPSReturnCode reason) {
    if (this.logger.isDebugEnabled()) {
      this.logger.debug("updating location error: " + reason);
    }
    // An unauthorized key finishes the operation with 1000; any other error still sends the
    // request, without a location.
    if (reason == WPSReturnCode.WPS_ERROR_UNAUTHORIZED) {
      this.logger.error("the key is unauthorized");
      this.postError(1000, true);
      this.stopRefresh();
    } else {
      this.requestDemographics(null);
    }
  }

  @Override
  public void onLocation(final LocationFix location) {
    // Saving the fix lets later refreshes skip the location step while it is still usable.
    this.lastLocation = location;
    this.requestDemographics(location);
  }

  @Override
  public void onFiltered() {
  }
}
