package nordevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FCMServiceTest.ShadowFCMService.class)
public class FCMServiceTest {

  /** Records what reaches FCMService's managed handler (absent). */
  @Implements(FCMService.class)
  public static class ShadowFCMService extends ShadowService {
    static final List<RemoteMessage> received = new ArrayList<>();

    @Implementation
    protected void n_onMessageReceived(RemoteMessage message) {
      received.add(message);
    }
  }

  /** A messaging event resolves to FCMService, and the SDK's dispatch hands its message to managed code. */
  @Test
  public void messagingEventReachesFCMService() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
    List<String> services = new ArrayList<>();
    for (ResolveInfo info : context.getPackageManager().queryIntentServices(event, 0))
      services.add(info.serviceInfo.name);
    assertTrue(services.toString(), services.contains(FCMService.class.getName()));

    FCMService service = Robolectric.buildService(FCMService.class, event).create().get();
    Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
        .putExtra("from", "sender-1").putExtra("title", "hello");
    // the SDK's intent handler (obfuscated name in 20.0.1); the service runs it on its worker thread
    Thread worker = new Thread(() -> service.zzc(message));
    worker.start();
    worker.join();

    assertEquals(1, ShadowFCMService.received.size());
    assertEquals("hello", ShadowFCMService.received.get(0).getData().get("title"));
  }
}
