/*
 * Tracks the device's power source, screen state and idle mode from system broadcasts and tells
 * its listeners when one of them changes. start seeds each state and registers a private receiver
 * for the matching actions. Each broadcast then goes through dispatch, which picks an update
 * method by action. That method compares the new value with the stored one and, on a change, logs
 * it, reports it to diagnostics, stores it and returns true. The receiver notifies listeners only
 * on that true result. The three state fields are volatile so that getPowerSource and other
 * readers on other threads see the latest value written on the broadcast thread.
 */
package com.fenbetia.spi.power;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.EventBuilder;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.wps.WpsConfig;

import java.lang.reflect.Method;

/** Monitors the power source */
public final class BroadcastPowerMonitor extends PowerMonitor {
  private final Context context;
  /**
   * Held for the monitor's lifetime so that stop unregisters the same instance start registered.
   */
  private final BroadcastReceiver receiver = new PowerChangeReceiver(this);
  private final Logger log = Logger.getLogger(BroadcastPowerMonitor.class);
  private final PowerManager powerManager;
  /**
   * Resolved once by reflection. It is null below Android N or when the method is absent, which
   * turns off light idle detection and skips the light idle action in start.
   */
  private final Method lightIdleMethod;
  /**
   * Guards start and stop, so repeated calls neither register twice nor unregister a receiver that
   * was never registered.
   */
  private boolean started;
  private volatile PowerSource powerSource;
  private volatile ScreenState screenState;
  private volatile IdleMode idleMode;

  public BroadcastPowerMonitor(ContextSource contextSource) {
    super();

    // Every ContextSource passed here must be a ContextHolder; any other type throws
    // ClassCastException.
    ContextHolder contextHolder = (ContextHolder) contextSource;

    this.context = contextHolder.getContext();

    powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

    // Must run after powerManager is assigned, because the lookup reflects on its class.
    lightIdleMethod = findLightIdleMethod();

    powerSource = PowerSource.UNKNOWN;
    screenState = ScreenState.UNKNOWN;
    idleMode = IdleMode.UNKNOWN;
  }

  /**
   * AC, USB and wireless count as external power, 0 means running on battery, and any other value, such as
   * the -1 used when the extra is missing, gives UNKNOWN.
   */
  private static PowerSource toPowerSource(int plugged) {
    switch (plugged) {
      case BatteryManager.BATTERY_PLUGGED_AC:
      case BatteryManager.BATTERY_PLUGGED_USB:
      case BatteryManager.BATTERY_PLUGGED_WIRELESS:
        return PowerSource.EXTERNAL;

      case 0:
        return PowerSource.BATTERY;

      default:
        return PowerSource.UNKNOWN;
    }
  }

  private boolean updatePowerSource(Intent intent) {
    // A missing extra becomes -1, which toPowerSource maps to UNKNOWN.
    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
    PowerSource source = toPowerSource(plugged);
    // Returning false stops the receiver from notifying. For example, a battery broadcast with
    // plugged still 0 while the source is BATTERY changes nothing.
    if (powerSource == source) {
      return false;
    }

    if (log.isDebugEnabled()) {
      log.debug("power source changed from %s to %s", powerSource, source);
    }

    if (Diagnostics.isEnabled()) {
      Diagnostics.report(EventBuilder.create("powerSource", (Object) source.toString()));
    }

    powerSource = source;
    return true;
  }

  private boolean updateScreenState(ScreenState state) {
    if (screenState == state) {
      return false;
    }

    if (log.isDebugEnabled()) {
      log.debug("screen state changed from %s to %s", screenState, state);
    }

    if (Diagnostics.isEnabled()) {
      Diagnostics.report(EventBuilder.create("screen", (Object) state.toString()));
    }

    screenState = state;
    return true;
  }

  private boolean dispatch(Intent intent) {
    String action = intent.getAction();

    if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
      return updatePowerSource(intent);
    }

    if (action.equals(Intent.ACTION_SCREEN_ON)) {
      return updateScreenState(ScreenState.ON);
    }

    if (action.equals(Intent.ACTION_SCREEN_OFF)) {
      return updateScreenState(ScreenState.OFF);
    }

    // Deep and light idle broadcasts both trigger the same re-query, because queryIdleMode reads
    // the current state from PowerManager instead of from the intent.
    if (action.equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
        || action.equals("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED")) {
      return updateIdleMode();
    }

    log.error("unknown action: " + action);

    return false;
  }

  private boolean updateIdleMode() {
    // Below Android M there is no idle API, so the stored mode is left unchanged.
    if (!isIdleModeSupported()) {
      return false;
    }

    // This local shadows the field, so the comparison and assignment below use this.idleMode
    // explicitly.
    IdleMode idleMode = queryIdleMode();

    if (this.idleMode == idleMode) {
      return false;
    }

    if (log.isDebugEnabled()) {
      log.debug("power saving mode changed from %s to %s", this.idleMode, idleMode);
    }

    if (Diagnostics.isEnabled()) {
      Diagnostics.report(EventBuilder.create("powerSaving", (Object) idleMode.toString()));
    }

    this.idleMode = idleMode;
    return true;
  }

  private Method findLightIdleMethod() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      return null;
    }

    try {
      return powerManager.getClass().getDeclaredMethod("isLightDeviceIdleMode");
    }

    catch (NoSuchMethodException e) {
      log.warn("isLightDeviceIdleMode was not found", e);

      return null;
    }
  }

  private boolean isLightIdleMode() {
    if (lightIdleMethod == null) {
      return false;
    }

    try {
      // A null result fails on unboxing, and that failure is caught below along with reflective
      // errors, so both count as not light idle.
      return (Boolean) lightIdleMethod.invoke(powerManager);
    }

    catch (Exception e) {
      log.warn("error invoking isLightDeviceIdleMode", e);

      return false;
    }
  }

  @TargetApi(Build.VERSION_CODES.M)
  private IdleMode queryIdleMode() {
    // Deep idle is checked first, so a device that reports both deep and light idle is classed as
    // DEEP.
    if (powerManager.isDeviceIdleMode()) {
      return IdleMode.DEEP;
    }

    if (isLightIdleMode()) {
      return IdleMode.LIGHT;
    }

    return IdleMode.NONE;
  }

  static private boolean isIdleModeSupported() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  @Override
  public PowerMonitor  forContext(ContextSource  contextSource) {
    // Returns a new, unstarted monitor for the given context; none of this instance's state or
    // registration carries over.
    return new BroadcastPowerMonitor(contextSource);
  }

  @Override
  public void start() {
    if (started) {
      return;
    }

    IntentFilter filter = new IntentFilter();

    // When the configuration overrides the power source, battery broadcasts are not subscribed to
    // and the configured name stays fixed as the source. valueOf throws IllegalArgumentException
    // if that name matches no PowerSource constant.
    if (!WpsConfig.isOverridePowerSource()) {
      filter.addAction(Intent.ACTION_BATTERY_CHANGED);
      powerSource = PowerSource.UNKNOWN;
    } else {
      powerSource = PowerSource.valueOf(WpsConfig.getPowerSource());
    }

    filter.addAction(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);

    // Screen state is read directly here because screen on and off broadcasts arrive only when the
    // screen changes.
    screenState = powerManager.isScreenOn() ? ScreenState.ON : ScreenState.OFF;

    if (isIdleModeSupported()) {
      filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);

      if (lightIdleMethod != null) {
        filter.addAction("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED");
      }
    }

    // Resetting to UNKNOWN makes the first query always count as a change, so the current mode is
    // stored and reported even on a restart. The true result is ignored, so listeners are not
    // notified at start. On pre-M devices the mode stays UNKNOWN.
    idleMode = IdleMode.UNKNOWN;

    updateIdleMode();

    // ACTION_BATTERY_CHANGED is sticky, so registering for it delivers the current battery state
    // right away and moves powerSource off UNKNOWN.
    context.registerReceiver(receiver, filter);
    started = true;

    log.debug("started listening to power status updates (Android API %d)", Build.VERSION.SDK_INT);
  }

  @Override
  public void stop() {
    if (!started) {
      return;
    }

    context.unregisterReceiver(receiver);
    started = false;

    log.debug("stopped listening to power status updates");
  }

  @Override
  public PowerSource getPowerSource() {
    return powerSource;
  }

  private static final class PowerChangeReceiver extends BroadcastReceiver {
    final BroadcastPowerMonitor owner;

    PowerChangeReceiver(BroadcastPowerMonitor owner) {
      super();

      this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // Listeners are notified only when dispatch reports an actual change of state.
      if (owner.dispatch(intent)) {
        owner.notifyListener();
      }
    }
  }
}
