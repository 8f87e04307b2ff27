/*
 * Merges several slot stores into one fence monitor: a fence counts as entered while any slot
 * whose location filter matches it tracks the key. The constructor registers a
 * FenceAggregatorListener on every slot's registry, so slot enters and exits arrive at onEnter and
 * onExit. Those methods keep activeFences and forward only real changes to the listener. Removal,
 * replacement and acceptance are fanned out to the slots, and Diagnostics records are written when
 * enabled.
 */
package com.dravizo.context;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.geofence.GeofenceMessages;
import com.fenbetia.spi.report.Diagnostics;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class FenceAggregator extends AbstractFenceMonitor {
  private final Set activeFences = new HashSet();
  private final Set slots;
  private final String mode;

  FenceAggregator(Set fenceSet, String location) {
    this.slots = fenceSet;
    this.mode = location;
    for (FenceMonitorSlot slot : (Set<FenceMonitorSlot>) fenceSet) {
      slot.registry.addListener(new FenceAggregatorListener(this));
    }
  }

  void onEnter(FenceKey fenceKey, Timestamp timestamp, Map metadata) {
    // Forwards only when some slot tracks the key and it was not already active, so a second slot
    // entering the same fence stays silent.
    if (release(fenceKey) && activeFences.add(fenceKey)) {
      if (Diagnostics.isEnabled()) {
        Diagnostics.record(
            GeofenceMessages.createTransitionMessage(
                "dravizo-context", fenceName(fenceKey), 1, System.currentTimeMillis(), null));
      }
      listener.onContextAdded(fenceKey, timestamp, metadata);
    }
  }

  final void onExit(FenceKey fenceKey, Timestamp timestamp, Map metadata) {
    // An exit counts only once no matching slot still tracks the key; while one does, the fence
    // stays active.
    if (!release(fenceKey) && activeFences.remove(fenceKey)) {
      if (Diagnostics.isEnabled()) {
        Diagnostics.record(
            GeofenceMessages.createTransitionMessage(
                "dravizo-context", fenceName(fenceKey), 2, System.currentTimeMillis(), null));
      }
      listener.onContextUpdated(fenceKey, timestamp, metadata);
    }
  }

  /**
   * True when any slot whose matchesLocation accepts the key's FilterConfig from getEvent also
   * tracks the key; false when there are no slots.
   */
  private boolean release(FenceKey key) {
    for (FenceMonitorSlot slot : (Set<FenceMonitorSlot>) slots) {
      if (slot.matchesLocation(getEvent(key)) && slot.registry.isTracked(key)) {
        return true;
      }
    }
    return false;
  }

  private String fenceName(FenceKey fenceKey) {
    return GeoFenceFactory.fenceId("venue", mode, fenceKey);
  }

  @Override
  public Set getContexts() {
    return activeFences;
  }

  @Override
  public void removeContext(FenceKey fenceKey) {
    super.removeContext(fenceKey);
    for (FenceMonitorSlot slot : (Set<FenceMonitorSlot>) slots) {
      slot.registry.removeContext(fenceKey);
    }
    activeFences.remove(fenceKey);
    if (Diagnostics.isEnabled()) {
      Diagnostics.record(GeofenceMessages.createRemoveMessage("dravizo-context", fenceName(fenceKey)));
    }
  }

  @Override
  public void replaceAll(
      Set rejectedKeys, Set freshKeys, Map metadata, Map configs) {
    super.replaceAll(rejectedKeys, freshKeys, metadata, configs);
    activeFences.addAll(freshKeys);
    for (FenceMonitorSlot slot : (Set<FenceMonitorSlot>) slots) {
      slot.registry.replaceAll(rejectedKeys, freshKeys, metadata, configs);
    }
    // Exits the restored fences that no slot reports as inside
    for (FenceKey key : (Set<FenceKey>) freshKeys) {
      onExit(key, Timestamp.obtain(), ContextUtils.emptyMap);
    }
  }

  @Override
  public boolean shouldAccept(FenceKey key, FenceInfo fenceInfo, FilterConfig config) {
    super.shouldAccept(key, fenceInfo, config);
    boolean success = false;
    // Every slot whose matchesScan accepts the config is asked, with no early stop; the result is
    // true when at least one of them accepted.
    for (FenceMonitorSlot slot : (Set<FenceMonitorSlot>) slots) {
      if (slot.matchesScan(config)) {
        boolean result = slot.registry.shouldAccept(key, fenceInfo, config);
        if (result || success) {
          success = true;
        }
      }
    }
    if (Diagnostics.isEnabled()) {
      Diagnostics.record(GeofenceMessages.createTagMessage("dravizo-context", fenceName(key)));
    }
    return success;
  }

  @Override
  public boolean isTracked(FenceKey key) {
    return this.activeFences.contains(key);
  }
}
