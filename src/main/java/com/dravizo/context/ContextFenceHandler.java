/*
 * Wraps one ContextStore for a single source string, writing fence triggers and measurements to
 * owner.database before transitions are forwarded. Queries such as getContexts and isTracked go
 * straight to the wrapped store. Removal, replacement and acceptance run the inherited
 * AbstractFenceMonitor logic first and then the store's. Transitions reach the database through
 * the ContextFenceListener that addListener registers on the wrapped store.
 */
package com.dravizo.context;

import com.fenbetia.spi.report.Logger;

import java.util.Map;
import java.util.Set;

/**
 * Fence monitor for a single source that records triggers and measurements in the database
 * before passing fence transitions on.
 */
class ContextFenceHandler extends AbstractFenceMonitor {
  final FenceStore owner;
  private final ContextStore fenceStore;
  final String source;
  final Logger logger;

  ContextFenceHandler(FenceStore owner, ContextStore fenceStore, String source) {
    this.owner = owner;
    this.fenceStore = fenceStore;
    this.source = source;
    this.logger = Logger.forClass(getClass());
  }

  /**
   * Reads the data log mode from the settings config and the filter's parsed params. "none" gives
   * false and "full" gives true. Any other value, null included, gives true only when source is
   * "sdk".
   */
  boolean isAllowed(FilterConfig config) {
    String value = ConfigDefaults.getGfDataLogMode(
        owner.settings.getConfig(),
        config.getParsedParams());
    if ("none".equals(value)) {
      return false;
    } else if ("full".equals(value)) {
      return true;
    } else {
      return source.equals("sdk");
    }
  }


  @Override
  public Set getContexts() {
    return fenceStore.getContexts();
  }

  @Override
  public void addListener(ContextListener delegate) {
    super.addListener(delegate);
    // Each call registers one more ContextFenceListener on the wrapped store.
    fenceStore.addListener(new ContextFenceListener(this));
  }

  @Override
  public void removeContext(FenceKey key) {
    super.removeContext(key);
    fenceStore.removeContext(key);
  }

  @Override
  public void updateContext(FenceKey key, Map metadata) {
    // Only stores the measurements; neither the parent logic nor any listener hears of the update.
    boolean success = owner.database.setMeasurements(key, source, metadata);
    if (!success) {
      logger.error("failed to save " + source + " injected measurements of the fence " + key);
    }
  }

  @Override
  public void replaceAll(Set rejectedKeys, Set freshKeys, Map metadata,
      Map configs) {
    super.replaceAll(rejectedKeys, freshKeys, metadata, configs);
    Set effectiveKeys = (freshKeys == null)
        ? owner.database.fetchTriggeredVenueSet(source)
        : freshKeys;
    fenceStore.replaceAll(rejectedKeys, effectiveKeys, metadata, configs);
  }

  @Override
  public boolean shouldAccept(FenceKey key, FenceInfo fenceInfo, FilterConfig config) {
    super.shouldAccept(key, fenceInfo, config);
    return fenceStore.shouldAccept(key, fenceInfo, config);
  }

  @Override
  public boolean isTracked(FenceKey key) {
    return fenceStore.isTracked(key);
  }
}
