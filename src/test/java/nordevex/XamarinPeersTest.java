package nordevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import mono.android.Runtime;
import mono.android.TypeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMainActivity.class)
public class XamarinPeersTest {

  private static final String[] PEERS = {
    "callbacks.CallbackListener_1",
    "nordevex.AmazeChannelListener", "nordevex.CallListener", "nordevex.ChatClientCallbackListener",
    "nordevex.DravizoHandler", "nordevex.FCMService", "nordevex.FirebaseIIDService",
    "nordevex.FloatingWindow", "nordevex.MainActivity", "nordevex.MembersCountCallbackListener",
    "nordevex.MessagesCallbackListener", "nordevex.MessagesCountCallbackListener",
    "nordevex.PreviewActivity", "nordevex.PublicChannelCallbackListener",
    "nordevex.PublicChannelPaginatorCallbackListener", "nordevex.RegisterFCMTokenStatusListener",
    "nordevex.RegisterationListener", "nordevex.TwilioChatHelper_FcmMessageBroadcastReceiver",
    "nordevex.TwilioVideoHelper", "nordevex.TwilioVideoRendererListener",
    "torlalor.ChannelBuilderCallback", "torlalor.ChannelJoinListener", "torlalor.ChannelLeaveListener",
    "torlalor.ChannelSearchCallback", "torlalor.MessageCallback",
    "zentetia.AmazeWebViewRenderer", "zentetia.BorderlessPickerRenderer",
    "zentetia.BottomBarPageRenderer", "zentetia.BottomBarPageRendererOld",
    "zentetia.CustomEditorRenderer", "zentetia.DatePickerBorderlessRenderer",
    "mono.com.twilio.chat.ChannelListenerImplementor", "mono.com.twilio.chat.ChatClientListenerImplementor",
    "mono.com.twilio.chat.internal.InternalCallbackListenerImplementor",
    "mono.com.twilio.chat.internal.InternalProgressListenerImplementor",
    "mono.com.twilio.chat.internal.InternalStatusListenerImplementor",
    "mono.com.twilio.voice.Call_ListenerImplementor", "mono.com.twilio.voice.MessageListenerImplementor",
    "mono.com.twilio.voice.RegistrationListenerImplementor", "mono.com.twilio.voice.StatsListenerImplementor",
    "mono.com.twilio.voice.UnregistrationListenerImplementor", "mono.com.fenbetia.wps.TilingListenerImplementor",
  };

  /** The launcher intent starts MainActivity, and its lifecycle runs through to destroy. */
  @Test
  public void launcherIntentRunsMainActivityToDestroy() {
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch);
    MainActivity activity = controller.setup().pause().stop().destroy().get();
    assertTrue(activity.isDestroyed());
    assertSame(MainActivity.class, Runtime.registeredClass(activationOf(activity).typeName));
  }

  /**
   * Each peer loads (its method table matches its native methods) and, once built, is activated
   * under the managed name it registered.
   */
  @Test
  public void eachPeerActivatesUnderItsRegisteredName() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    for (String name : PEERS) {
      Class<?> peer = Class.forName(name);
      Object instance = android.view.View.class.isAssignableFrom(peer)
          ? peer.getConstructor(Context.class).newInstance(context)
          : peer.getConstructor().newInstance();
      assertSame(name, peer, Runtime.registeredClass(activationOf(instance).typeName));
    }
  }

  private static TypeManager.Activation activationOf(Object instance) {
    List<TypeManager.Activation> all = TypeManager.activations();
    for (TypeManager.Activation a : all)
      if (a.instance == instance)
        return a;
    throw new AssertionError("not activated: " + instance);
  }
}
