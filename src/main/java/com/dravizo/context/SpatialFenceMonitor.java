/*
 * Keeps spatial fences armed in the store's location engine and tells the listener when a location
 * enters or leaves them. shouldAccept arms a fence for ENTER. Engine events come back through
 * FenceCallback and FenceEventTask, which re-arm the fence for the opposite transition and call
 * reportFence or clearFence. fences2 holds the engine handle for each armed key, and
 * triggeredFences holds the keys currently inside. replaceAll rebuilds both from saved state, and
 * removeContext tears a fence down.
 */
package com.dravizo.context;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.wps.GeoFenceCallback;
import com.fenbetia.wps.GeoFenceProperties;
import com.fenbetia.wps.WPSGeoFence;
import com.fenbetia.wps.WPSReturnCode;
import com.fenbetia.wps.WpsAndroid;
import com.fenbetia.wps.geofence.GeoFenceHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class SpatialFenceMonitor extends AbstractFenceMonitor implements ValueProvider {

  final Logger log = Logger.getLogger(getClass());
  final FenceStore manager;
  /**
   * Maps each FenceKey to the WPSGeoFence.Handle currently armed for it; FenceEventTask also uses
   * presence here to tell whether a fence is still monitored.
   */
  final Map fences2 = new HashMap();
  private final String fenceId;
  private final boolean overlapAllowed;
  /**
   * Keys whose fence is armed for EXIT or that reportFence marked as entered; getContexts returns
   * this set directly.
   */
  private final Set triggeredFences = new HashSet();
  /**
   * When null, getScore, getFlag and release return null.
   */
  private final GeoFenceProperties geoFence = WpsAndroid.createFactory();

  SpatialFenceMonitor(FenceStore manager,
                      boolean overlapAllowed,
                      String fenceId) {
    super();
    this.manager = manager;
    this.overlapAllowed = overlapAllowed;
    this.fenceId = fenceId;
  }

  /**
   * Maps the engine's INSIDE type to ENTER and OUTSIDE to EXIT; any other type throws.
   */
  GeoFenceTransition toTransition(WPSGeoFence.Type type) {
    switch(type) {
      case WPS_GEOFENCE_INSIDE:
        return GeoFenceTransition.ENTER;
      case WPS_GEOFENCE_OUTSIDE:
        return GeoFenceTransition.EXIT;
    }
    throw new IllegalArgumentException("Unexpected wps geo fence type: " + type);
  }

  /**
   * Builds the engine fence, replaces any handle already stored for the key, and records the new
   * one. Returns false when the factory yields no fence or the engine refuses it; in the second
   * case the old fence is already removed, so the key is left with no armed fence.
   */
  final boolean registerFence(final FenceKey key,
                              FenceInfo fenceShape,
                              FilterConfig fenceParams,
                              GeoFenceTransition transition,
                              GeoFenceCallback callback) {
    Map props = fenceParams.getParsedParams();
    // The delay before the engine reports comes from the enter-period or exit-period setting,
    // chosen by the transition being armed.
    long fenceTransitionDelayInSeconds = transition == GeoFenceTransition.ENTER ? ConfigDefaults.getGeofenceEnterPeriod(props) : ConfigDefaults.getGeofenceExitPeriod(props);
    // Drive-in fences get no geometry override; all others take the optional GeometryOverride
    // integer.
    Integer wpsGeometryOverride = ContextUtils.isDriveIn(fenceParams) ? null : ContextUtils.optInteger(fenceParams.getParsedParams(), "GeometryOverride");

    WPSGeoFence wpsFence = GeoFenceFactory.create(key, fenceShape, fenceParams, (transition == GeoFenceTransition.ENTER), fenceTransitionDelayInSeconds, "venue", fenceId, wpsGeometryOverride,
            ConfigDefaults.getMinVenueSize(fenceParams.getParsedParams()),
            ConfigDefaults.getMaxSimpleVenueSize(fenceParams.getParsedParams()),
            SettingsBuilder.getScaledSetting("CircularOverlapThresholdHQ", fenceParams, ConfigDefaults.getCircularOverlapThresholdHQ()),
            GeoFenceHelper.normalizeConfidence(ConfigDefaults.getCircularOverlapThresholdLQ(fenceParams.getParsedParams())),
            SettingsBuilder.getScaledSetting("OverlapThresholdHQ", fenceParams, ConfigDefaults.getOverlapThresholdHQ()),
            GeoFenceHelper.normalizeConfidence(ConfigDefaults.getOverlapThresholdLQ(fenceParams.getParsedParams())));

    if (wpsFence == null) {
      return false;
    }

    WPSGeoFence.Handle oldWpsFence = (WPSGeoFence.Handle) fences2.get(key);
    if (oldWpsFence != null) {
      if (log.isDebugEnabled()) {
        log.debug("canceling previous geofence for %s (%s)", key, oldWpsFence);
      }
      manager.locationEngine.removeGeoFence(oldWpsFence);
      fences2.remove(key);
    }

    WPSGeoFence.Handle newWpsFence = manager.locationEngine.addGeoFence(wpsFence, callback);
    if (newWpsFence == null) {
      log.error("unable to set geofence for %s", key);
      return false;
    }

    if (log.isDebugEnabled()) {
      log.debug("spatial fence set: %s (%s)", key, newWpsFence);
    }
    fences2.put(key, newWpsFence);

    // Arming for EXIT means the key is currently inside, so it joins triggeredFences.
    if (transition == GeoFenceTransition.EXIT) {
      triggeredFences.add(key);
    }
    return true;
  }

  static GeoFenceTransition oppositeTransition(GeoFenceTransition transition) {
    switch(transition) {
      case ENTER:
        return GeoFenceTransition.EXIT;
      case EXIT:
        return GeoFenceTransition.ENTER;
      default:
        throw new IllegalArgumentException("unexpected transition: " + transition);
    }
  }

  final void clearFence(FenceKey fenceKey, Timestamp timestamp) {
    triggeredFences.remove(fenceKey);
    Map params = ContextUtils.emptyMap;
    listener.onContextUpdated(fenceKey, timestamp, params);
  }

  @Override
  public Set getContexts() {
    return triggeredFences;
  }

  void reportFence(FenceKey fenceKey, Timestamp timestamp) {
    triggeredFences.add(fenceKey);
    Map parms = new HashMap();
    // When overlap is not allowed, the listener receives the threshold from release as a whole
    // percentage.
    if (!overlapAllowed) {
      parms.put("overlap", formatOverlap(release(fenceKey)));
    }
    listener.onContextAdded(fenceKey, timestamp, parms);
  }

  /**
   * Truncates to an integer percent, so 0.737 gives "73"; null gives the string "null".
   */
  private static String formatOverlap(Double overlap) {
    if (overlap == null) {
      return "null";
    }
    return String.valueOf((int) (overlap * 100));
  }

  @Override
  public void removeContext(final FenceKey key) {
    super.removeContext(key);
    WPSGeoFence.Handle wpsFence = (WPSGeoFence.Handle) fences2.get(key);
    // A key with no stored handle returns here, leaving triggeredFences as it was.
    if (wpsFence == null) {
      log.debug("fence is not monitored");
      return;
    }
    // A non-OK return code is only logged; the key is still dropped from both collections.
    WPSReturnCode rc = manager.locationEngine.removeGeoFence(wpsFence);
    if (rc != WPSReturnCode.WPS_OK && log.isErrorEnabled()) {
      log.error("problem cancelling fence: %d", rc);
    }

    triggeredFences.remove(key);
    fences2.remove(key);
  }

  @Override
  public void replaceAll(Set fences,
                         Set triggered,
                         Map venues,
                         Map events) {
    super.replaceAll(fences, triggered, venues, events);

    // Each saved fence is re-armed for EXIT if it was triggered and for ENTER otherwise, using its
    // stored venue and event parameters.
    for (Object obj : fences) {
      FenceKey key = (FenceKey) obj;

      boolean initiallyTriggered = triggered.contains(key);

      if (log.isDebugEnabled()) {
        log.debug("resuming %s fence: %s", key, initiallyTriggered ? "triggered" : "not triggered");
      }
      FenceInfo circle = getVenue(key);
      FilterConfig eventParams = getEvent(key);

      FenceCallback wpsCallback = new FenceCallback(this, key, circle, eventParams);

      registerFence(key, circle, eventParams, initiallyTriggered ? GeoFenceTransition.EXIT : GeoFenceTransition.ENTER, wpsCallback);
    }
    // Adds every triggered key, even one whose re-registration returned false.
    triggeredFences.addAll(triggered);
  }

  @Override
  public boolean shouldAccept(FenceKey key,
                              FenceInfo fenceShape,
                              FilterConfig eventParams) {
    super.shouldAccept(key, fenceShape, eventParams);
    if (log.isDebugEnabled()) {
      if (fenceShape instanceof PositionEstimate) {
        PositionEstimate circle = (PositionEstimate) fenceShape;
        log.debug("setting spatial fence [%s], circular: at %f, %f %.0fm", key, circle.latitude, circle.longitude,
                circle.accuracy);
      } else {
        log.debug("setting spatial fence [%s], wkt: %s", key, fenceShape.wkt);
      }
    }
    // This callback stays with the fence for its whole life, because FenceEventTask re-arms with
    // the same instance.
    FenceCallback emptyCallback = new FenceCallback(this, key, fenceShape, eventParams);
    return registerFence(key, fenceShape, eventParams, GeoFenceTransition.ENTER, emptyCallback);
  }

  @Override
  public Double getScore(FenceKey key) {
    if (geoFence == null) {
      return null;
    }
    return geoFence.getLimit((WPSGeoFence.Handle) fences2.get(key));
  }
  
  @Override
  public Boolean getFlag(FenceKey key) {
    if (geoFence == null) {
      return null;
    }
    return geoFence.isEnabled((WPSGeoFence.Handle) fences2.get(key));
  }

  @Override
  public boolean isTracked(FenceKey key) {
    return triggeredFences.contains(key);
  }

  public Double release(FenceKey key) {
    if (geoFence == null) {
      return null;
    }
    return geoFence.getThreshold((WPSGeoFence.Handle) fences2.get(key));
  }

}
