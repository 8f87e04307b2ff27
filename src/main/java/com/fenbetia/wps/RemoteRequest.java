/*
 * Immutable holder for one parked remote lookup: scanned inputs, iteration, scan count and
 * options, later passed to the request tracker.
 */
package com.fenbetia.wps;

import com.fenbetia.wps.fixes.LocationSet;

final class RemoteRequest {
  final LocationSet request;
  final int iteration;
  final int scansCompleted;
  final RequestParams options;

  RemoteRequest(LocationSet request, int iteration, int scansCompleted, RequestParams options) {
    this.request = request;
    this.iteration = iteration;
    this.scansCompleted = scansCompleted;
    this.options = options;
  }
}
