/*
 * Takes the campaign-info reply, removes itself from the monitor's pending-request map and passes
 * the bytes, code and task on to the monitor.
 */
package com.dravizo.context;

class CampaignInfoCallback implements ResponseCallback {
  final CampaignMonitor monitor;
  final CompletableTask callback;

  CampaignInfoCallback(CampaignMonitor monitor, CompletableTask callback) {
    this.monitor = monitor;
    this.callback = callback;
  }

  @Override
  public void onResult(byte[] message, int code) {
    monitor.logger.debug("handling CampaignInfoRS");

    // fetchCampaignInfo writes this map while holding the monitor's lock, so the removal takes the
    // same lock.
    synchronized (monitor) {
      monitor.pendingRequests.remove(this);
    }
    monitor.handleCampaignInfoResponse(message, code, callback);
  }
}
