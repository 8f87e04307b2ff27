package com.fenbetia.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import com.fenbetia.spi.power.WakeAlarm;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

/** A wake alarm set through AlarmManager fires, reaches AlarmReceiver and wakes its listener. */
@RunWith(RobolectricTestRunner.class)
public class WakeAlarmTest {

    @Test public void scheduledAlarmFiresTheListener() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ShadowAlarmManager.setAutoSchedule(true); // alarms go off as the clock passes them

        WakeAlarm alarm = WakeAlarm.create(new ContextHolder(app), "scan");
        final AtomicInteger fired = new AtomicInteger();
        alarm.setListener(fired::incrementAndGet);

        assertTrue(alarm.scheduleAlarm(60000));
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertNotNull(scheduled);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, scheduled.getType());
        assertEquals(SystemClock.elapsedRealtime() + 60000, scheduled.getTriggerAtMs());

        // rescheduling replaces the pending alarm
        assertTrue(alarm.scheduleAlarm(30000));
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());

        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, fired.get());
        // the device is kept awake until the listener's work releases the lock
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        alarm.release();
        assertTrue(!lock.isHeld());

        alarm.destroy();
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
    }
}
