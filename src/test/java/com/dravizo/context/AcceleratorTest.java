package com.dravizo.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;

import com.dravizo.task.ITask;
import com.fenbetia.spi.ContextHolder;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.location.LocationServer;

/** Accelerator's start, key and settings (the SDK's own plumbing, without a server). */
@RunWith(RobolectricTestRunner.class)
public class AcceleratorTest {
  private Application app;

  /**
   * The SDK keeps one manager, settings store and database per process; each test starts clean.
   * Its HTTPS client reads the JVM's trust store when first built, so the stand-in servers'
   * certificate is trusted before that.
   */
  public static void resetSdk() throws Exception {
    LocationServer.trustLocalhost();
    clear(Accelerator.class, "manager");
    clear(ConfigStore.class, "instance");
    clear(CampaignDatabaseHolder.class, "database");
  }

  private static void clear(Class<?> cls, String name) throws Exception {
    Field f = cls.getDeclaredField(name);
    f.setAccessible(true);
    f.set(null, null);
  }

  static ITask await(ITask task) throws InterruptedException {
    for (int i = 0; i < 1000 && !task.isComplete(); i++) {
      Thread.sleep(10);
    }
    assertTrue("task did not complete", task.isComplete());
    return task;
  }

  static AcceleratorManager manager() throws Exception {
    Field f = Accelerator.class.getDeclaredField("manager");
    f.setAccessible(true);
    return (AcceleratorManager) f.get(null);
  }

  @Before
  public void setUp() throws Exception {
    resetSdk();
    app = RuntimeEnvironment.getApplication();
  }

  @Test
  public void callsBeforeInitAreRefused() {
    try {
      Accelerator.getCampaigns();
      fail("expected IllegalStateException");
    } catch (IllegalStateException expected) {
    }
  }

  @Test
  public void setKeyStoresTheKeyAndCallsWithoutAKeyAnswer1007() throws Exception {
    Accelerator.init(app);
    assertEquals(1007, await(Accelerator.getCampaigns()).getStatusCode());
    assertEquals(1007, await(Accelerator.requestIPLocation()).getStatusCode());

    assertEquals(0, await(Accelerator.setKey("my-key")).getStatusCode());
    assertEquals("my-key", ConfigStore.getInstance(new ContextHolder(app)).getKey());
    try {
      Accelerator.setKey("");
      fail("expected IllegalArgumentException");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void optInAndUserIdPersist() throws Exception {
    Accelerator.init(app);
    Accelerator.setOptedIn(true);
    Accelerator.setUserId("user.42+a@x");
    try {
      Accelerator.setUserId("has space");
      fail("expected IllegalArgumentException");
    } catch (IllegalArgumentException expected) {
    }

    resetSdk();
    ConfigStore stored = ConfigStore.getInstance(new ContextHolder(app));
    assertEquals(Boolean.TRUE, stored.getOptedIn());
    assertEquals("user.42+a@x", stored.getClientId());
  }

  @Test
  public void bootAndWakeUpBroadcastsStartTheComponents() throws Exception {
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
    ShadowLooper.idleMainLooper();
    AcceleratorManager manager = manager();
    assertNotNull("BootReceiver did not initialize the SDK", manager);
    for (int i = 0; i < 500 && manager.campaignMonitor == null; i++) {
      Thread.sleep(10);
    }
    assertNotNull(manager.campaignMonitor);
    assertNotNull(manager.serviceContext.database);
    assertEquals(Boolean.FALSE, await(Accelerator.isMonitoringAllCampaigns()).getResult());

    // The engine's wake-up broadcast starts the SDK as well.
    resetSdk();
    app.sendBroadcast(new Intent("com.fenbetia.wps.WAKEUP").setPackage(app.getPackageName()));
    ShadowLooper.idleMainLooper();
    assertNotNull("WakeUpReceiver did not initialize the SDK", manager());
  }

  @Test
  public void configOverridesWinOverStoredSettingsUnchecked() {
    Map<String, String> overrides = new HashMap<>();
    assertEquals(86400, ConfigDefaults.getBackgroundPeriod(overrides));
    assertEquals("limited", ConfigDefaults.getForegroundMode(null, null));

    // A stored value is clamped to its range; an override is taken as given.
    com.fenbetia.config.Config.getAll().put("BackgroundPeriod", "99999999");
    try {
      assertEquals(2592000, ConfigDefaults.getBackgroundPeriod(null));
      overrides.put("BackgroundPeriod", "99999999");
      assertEquals(99999999, ConfigDefaults.getBackgroundPeriod(overrides));
    } finally {
      com.fenbetia.config.Config.getAll().remove("BackgroundPeriod");
    }

    // ForegroundMode: the config map wins over the filter's parameters, which win over the default.
    Map<String, String> filter = new HashMap<>();
    filter.put("ForegroundMode", "full");
    Map<String, String> config = new HashMap<>();
    assertEquals("full", ConfigDefaults.getForegroundMode(filter, config));
    config.put("ForegroundMode", "none");
    assertEquals("none", ConfigDefaults.getForegroundMode(filter, config));

    // A key present in the overrides but mapped to null returns null.
    overrides.put("FilterMode", null);
    assertNull(ConfigDefaults.getFilterMode(overrides));
  }
}
