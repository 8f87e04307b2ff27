/*
 * Sits between a wrapped ContextStore and a ContextFenceHandler's own listener, writing each enter
 * and exit to the database under the handler's source before forwarding it. The boolean passed
 * along with the source is true only for "sdk".
 */
package com.dravizo.context;

import com.fenbetia.spi.Timestamp;

import java.util.Map;

/**
 * Records fence enters and exits in the database before passing them to the handler's listener.
 */
class ContextFenceListener implements ContextListener {
  final ContextFenceHandler handler;

  ContextFenceListener(ContextFenceHandler handler) {
    this.handler = handler;
  }

  @Override
  public void onContextAdded(FenceKey key, Timestamp timestamp, Map metadata) {
    boolean success = handler.owner.database.triggerFence(
        key, handler.source, timestamp, handler.source.equals("sdk"));
    if (!success) {
      handler.logger.warn("failed to trigger fence " + key + " with " + handler.source
          + ", possibly the campaign or the venue was removed from the DB");
      // A failed trigger stops here, so the handler's listener never hears of the enter; a failed
      // measurement save below is only logged.
      return;
    }
    success = handler.owner.database.setMeasurements(key, handler.source, metadata);
    if (!success) {
      handler.logger.error("failed to save " + handler.source
          + " enter trigger measurements of the fence " + key);
    }
    handler.listener.onContextAdded(key, timestamp, metadata);
  }

  @Override
  public void onContextUpdated(FenceKey key, Timestamp timestamp, Map metadata) {
    // Measurements are saved both before and after the untrigger, so they are stored even when the
    // untrigger fails and returns early.
    boolean success = handler.owner.database.setMeasurements(key, handler.source, metadata);
    if (!success) {
      handler.logger.error("failed to save " + handler.source
          + " exit trigger measurements of the fence " + key);
    }
    success = handler.owner.database.untriggerFence(key, handler.source, timestamp,
        (handler.source.equals("sdk")), handler.isAllowed(handler.getEvent(key)));
    if (!success) {
      handler.logger.warn("failed to untrigger fence (wasn't triggered?)");
      return;
    }
    success = handler.owner.database.setMeasurements(key, handler.source, metadata);
    if (!success) {
      handler.logger.error("failed to save " + handler.source
          + " exit measurements of the fence " + key);
    }
    handler.listener.onContextUpdated(key, timestamp, metadata);
  }
}
