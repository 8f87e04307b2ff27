/*
 * Receives the demographics HTTP result and reposts it, with its status code, as a
 * DemographicsTask on the refresher's scheduler, together with the identity that was used when the
 * request was built.
 */
package com.dravizo.context;

class DemographicsCallback implements ResponseCallback {
  final PersonaRefresher refresh;

  /** Saves the session tracking id for reporting. */
  final UserIdentity trackingSession;

  DemographicsCallback(final PersonaRefresher parent, final UserIdentity trackingSession) {
    this.refresh = parent;
    this.trackingSession = trackingSession;
  }

  @Override
  public void onResult(final byte[] response, final int responseCode) {
    final Runnable task = new DemographicsTask(this, response, responseCode);
    this.refresh.context.scheduler.postNamed("onDemographicsRS", task);
  }
}
