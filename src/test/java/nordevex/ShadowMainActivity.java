package nordevex;

import android.os.Bundle;

import mono.android.ManagedBase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The Mono host's part in MainActivity under Robolectric: its managed onCreate, onStop and onDestroy
 * handlers make the base call Android demands (see MainActivity's class comment), done here through
 * the host stand-in ManagedBase; the rest of each handler is managed code, absent. For the tests and
 * the start harness (@Config(shadows = ShadowMainActivity.class)).
 */
@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {

  @RealObject private MainActivity activity;

  @Implementation
  protected void n_onCreate(Bundle savedInstanceState) {
    ManagedBase.call(activity, "onCreate", new Class<?>[] {Bundle.class}, savedInstanceState);
  }

  @Implementation
  protected void n_onStop() {
    ManagedBase.call(activity, "onStop", new Class<?>[0]);
  }

  @Implementation
  protected void n_onDestroy() {
    ManagedBase.call(activity, "onDestroy", new Class<?>[0]);
  }
}
