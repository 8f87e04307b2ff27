/*
 * Collects accelerometer readings from the Android sensor service into an in-memory list. open
 * looks up the SensorManager on the background handler, registers a listener on the first
 * accelerometer sensor, and only then stores the manager, whose non-null value is what marks the
 * adapter open. The listener rate-limits events and appends the rest as AccelSample objects under
 * the adapter's lock before notifying, while drain and close take the same lock to hand off or
 * discard the list.
 */
package com.fenbetia.spi.accelerometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.fenbetia.spi.BackgroundHandler;
import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.wps.WpsConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Provides access to the device's accelerometer
 */
final class SensorAccelerometerAdapter extends AccelerometerAdapter {

  /** The minimum time between two handled events. */
  static final long MIN_INTERVAL_MS = WpsConfig.getMinAccelPeriod();

  private final class SensorListener implements SensorEventListener {

    @Override
    public void onSensorChanged(SensorEvent event) {
      // rate limit handling of updates
      long now = System.currentTimeMillis();

      // Events within MIN_INTERVAL_MS of the last accepted one are dropped without moving
      // lastSampleTime; for example, with a 100 ms minimum and an event accepted at 1000, one at
      // 1060 is dropped and one at 1100 is kept.
      if (now - lastSampleTime < MIN_INTERVAL_MS) {
        // drop this one
        return;
      }

      // The time is recorded before the open check, so an event arriving while closed still starts
      // a new interval.
      lastSampleTime = now;

      synchronized (SensorAccelerometerAdapter.this) {
        if (!isOpen()) {
          log.debug("got event while closed");
          return;
        }

        float[] values = event.values;

        samples.add(new AccelSample(
            SensorAccelerometerAdapter.this, values[0], values[1], values[2], Timestamp.obtain()));
        notifyListener();
      }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
  }

  private final class SensorCallable implements Callable {

    @Override
    public Object call() {
      return getSensorManager();
    }

    public SensorManager  getSensorManager() {
      // If this is called without a Context, it will throw NPE
      return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }
  }

  /** the context in which we're running */
  final Context context;

  /** the listener we register for updates */
  private final SensorEventListener sensorListener = new SensorListener();

  private SensorManager sensorManager = null;

  /** the list of samples */
  final List samples;

  long lastSampleTime = 0;

  final Logger log = Logger.getLogger(SensorAccelerometerAdapter.class);

  /**
   * Constructor
   *
   * @param context a ContextSource
   */
  public SensorAccelerometerAdapter(ContextSource context) {
    // The cast requires the ContextSource to be a ContextHolder; any other implementation fails
    // here with ClassCastException.
    ContextHolder holder = (ContextHolder) context;

    this.context = holder.getContext();
    // The list itself is unsynchronized; every add, clear and copy of it happens under this
    // adapter's monitor.
    this.samples = new ArrayList<AccelSample>();
  }

  final boolean isOpen() {
    return sensorManager != null;
  }

  @Override
  protected AccelerometerAdapter forContext(ContextSource context) {
    return new SensorAccelerometerAdapter(context);
  }

  @Override
  public synchronized void open() throws AccelerometerException {
    if (isOpen()) {
      log.debug("accelerometer adapter already open");
      return;
    }

    SensorManager mgr;

    try
    {
      Callable<SensorManager> callable = new SensorCallable();

      // Waiting longer than two seconds raises a TimeoutException, which the catch below wraps
      // like any other lookup failure.
      mgr = (SensorManager) BackgroundHandler.submit(callable).get(2, TimeUnit.SECONDS);
    }
    catch (Throwable t) {
      throw new AccelerometerException("could not get accelerometer manager service", t);
    }

    if (mgr == null) {
      throw new AccelerometerException("could not get accelerometer manager service");
    }

    List<Sensor> list = mgr.getSensorList(Sensor.TYPE_ACCELEROMETER);

    if (list.isEmpty()) {
      throw new AccelerometerException("no accelerometer in the list of sensors");
    }

    // Only the first listed accelerometer is registered, at the UI delay rate.
    boolean registered =
        mgr.registerListener(sensorListener, list.get(0), SensorManager.SENSOR_DELAY_UI);

    if (!registered) {
      throw new AccelerometerException("unable to register accelerometer listener");
    }

    // Assigned last, so any failure above leaves the adapter closed and a later open starts over.
    sensorManager = mgr;
  }

  @Override
  public synchronized void close() {
    if (!isOpen()) {
      return;
    }

    log.debug("closing adapter");

    sensorManager.unregisterListener(sensorListener);
    sensorManager = null;
    // Samples not yet drained are discarded at close.
    samples.clear();
  }

  @Override
  public synchronized List drain() {
    // Copying and clearing under the lock means an event handled concurrently lands either in this
    // list or in the next drain.
    ArrayList    list = new ArrayList(samples);

    samples.clear();
    return list;
  }

  public String getName() {
    return "androidNative:AccelerometerAdapterImpl";
  }

  @Override
  public String toString() {
    return getName();
  }
}
