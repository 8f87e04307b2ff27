package com.dravizo.context;

class VenueResponseHandler implements ResponseCallback {
  final TilingManager   owner;
  final VenueParser     venueParser;
  final CompletableTask callback;

  VenueResponseHandler(TilingManager owner, VenueParser venueParser,
      CompletableTask callback) {
    this.owner = owner;
    this.venueParser = venueParser;
    this.callback = callback;
  }

  /**
   * Leaves the owner's in-flight venue map under its lock, then handles the response outside it.
   */
  @Override
  public void onResult(byte[] body, int result) {
    this.owner.log.debug("handling VenueRS");
    synchronized (this.owner) {
      this.owner.venueRequests.remove(this);
    }
    this.owner.handleVenueResponse(body, result, this.venueParser,
        this.callback);
  }
}
