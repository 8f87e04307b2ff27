/*
 * Carries one demographics response to PersonaRefresher on the scheduler and stamps it with the
 * secret of the identity captured when the request was sent, not the current identity.
 */
package com.dravizo.context;

class DemographicsTask implements Runnable {
  final DemographicsCallback callback;
  final byte[] body;
  final int status;

  DemographicsTask(final DemographicsCallback callback, final byte[] body, final int status) {
    this.callback = callback;
    this.body = body;
    this.status = status;
  }

  @Override
  public void run() {
    final String secret = this.callback.trackingSession.secret;
    this.callback.refresh.onDemographicsResponse(this.body, this.status, secret);
  }
}
