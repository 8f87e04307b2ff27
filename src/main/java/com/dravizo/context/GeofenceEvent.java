package com.dravizo.context;

import java.util.Date;

/**
 * One row of the fence history: a fence of a campaign entered and exited for a trigger source,
 * with the measurements recorded while it was triggered.
 */
class GeofenceEvent {
  final String source;
  final String campaign;
  final int type;
  final long geofenceId;
  final Date enterTime;
  final Date exitTime;
  final String measurements;

  GeofenceEvent(String source, String campaign, int type, long geofenceId, Date enterTime,
      Date exitTime, String measurements) {
    this.source = source;
    this.campaign = campaign;
    this.type = type;
    this.geofenceId = geofenceId;
    this.enterTime = enterTime;
    this.exitTime = exitTime;
    this.measurements = measurements;
  }
}
