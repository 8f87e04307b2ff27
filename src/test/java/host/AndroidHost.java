package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.Settings;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.fenbetia.spi.network.JobSchedulerNetworkScheduler;
import com.fenbetia.spi.network.NetworkJobScheduler;
import com.fenbetia.spi.network.NetworkJobService;
import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the part of the Android system that Robolectric leaves to the test: under
 * Robolectric nothing starts the JobScheduler jobs the engine schedules (its network sessions run
 * as jobs of com.fenbetia.spi.network.NetworkJobService), and alarms go off only as the clock is
 * advanced. Use from the Robolectric test thread (the main looper's):
 * <ul>
 * <li>{@link #start()} once per test before the engine is made (a new "process": the engine's
 *     process-wide job scheduler is dropped; the device gets an ANDROID_ID, which the engine
 *     takes as its username, and its battery state; alarms are allowed and go off as the clock
 *     passes);
 * <li>{@link #runJobs()} starts each scheduled job once (onStartJob on the one NetworkJobService),
 *     stops a started job that was cancelled (onStopJob) and drops the jobs the service has
 *     finished (jobFinished), as the system would;
 * <li>{@link #advance(Duration)} lets time pass: runs the main looper and the jobs in 100 ms steps
 *     (each step also gives the engine's threads 20 ms of real time).
 * </ul>
 */
public final class AndroidHost {
  /** the one service the jobs run in, and the jobs started in it */
  private static ServiceController<NetworkJobService> service;
  private static final Map<JobInfo, JobParameters> running = new IdentityHashMap<>();

  private AndroidHost() {}

  public static void start() {
    service = null;
    running.clear();
    ReflectionHelpers.setStaticField(NetworkJobScheduler.class, "instance", null);
    ReflectionHelpers.setStaticField(JobSchedulerNetworkScheduler.class, "instance", null);
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
        Settings.Secure.ANDROID_ID, "5f3c9a1e7b2d4c60");
    // a device always has the battery state: on battery, 80 %
    RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_PLUGGED, 0).putExtra(BatteryManager.EXTRA_LEVEL, 80)
        .putExtra(BatteryManager.EXTRA_SCALE, 100));
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    ShadowAlarmManager.setAutoSchedule(true);
  }

  public static void runJobs() {
    Context app = RuntimeEnvironment.getApplication();
    JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    if (service == null) {
      service = Robolectric.buildService(NetworkJobService.class).create();
    }
    // the jobs the service holds until it calls jobFinished
    Map<?, ?> held = ReflectionHelpers.getField(service.get(), "pendingJobs");
    List<JobInfo> pending = new ArrayList<>();
    for (JobInfo job : jobs.getAllPendingJobs()) {
      if (job.getService().getClassName().equals(NetworkJobService.class.getName())) {
        pending.add(job);
      }
    }
    // a started job the app cancelled (or scheduled anew) is stopped, as the system does
    for (Iterator<Map.Entry<JobInfo, JobParameters>> i = running.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry<JobInfo, JobParameters> job = i.next();
      if (pending.stream().noneMatch(p -> p == job.getKey())) {
        service.get().onStopJob(job.getValue());
        i.remove();
      }
    }
    for (JobInfo job : pending) {
      if (!running.containsKey(job)) {
        JobParameters parameters = parameters(job.getId(), job.getExtras());
        running.put(job, parameters);
        service.get().onStartJob(parameters);
      } else if (!held.containsKey(job.getId())) {
        running.remove(job);
        jobs.cancel(job.getId()); // finished: the system drops a one-off job
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  public static void advance(Duration time) throws InterruptedException {
    for (long ms = 0; ms < time.toMillis(); ms += 100) {
      runJobs();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(20);
    }
    runJobs();
  }

  /** JobParameters has no public constructor: its widest one, with the id and extras filled in. */
  private static JobParameters parameters(int jobId, PersistableBundle extras) {
    Constructor<?> widest = null;
    for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
      if (widest == null || c.getParameterCount() > widest.getParameterCount()) widest = c;
    }
    Class<?>[] types = widest.getParameterTypes();
    Object[] args = new Object[types.length];
    boolean idSet = false;
    for (int i = 0; i < types.length; i++) {
      if (types[i] == int.class) {
        args[i] = idSet ? 0 : jobId;
        idSet = true;
      } else if (types[i] == boolean.class) {
        args[i] = false;
      } else if (types[i] == PersistableBundle.class) {
        args[i] = extras;
      } else if (types[i] == long.class) {
        args[i] = 0L;
      }
    }
    try {
      widest.setAccessible(true);
      return (JobParameters) widest.newInstance(args);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
