package com.fenbetia.wps;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import mono.com.fenbetia.wps.TilingListenerImplementor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TilingListenerImplementorTest.ShadowTilingListenerImplementor.class)
public class TilingListenerImplementorTest {

  /** The managed listener (absent): records the progress it hears and asks to stop. */
  @Implements(TilingListenerImplementor.class)
  public static class ShadowTilingListenerImplementor {
    static final List<String> heard = new ArrayList<>();

    @Implementation
    protected WPSContinuation n_tilingCallback(int got, int total) {
      heard.add(got + "/" + total);
      return WPSContinuation.WPS_STOP;
    }
  }

  /** The engine's tiling listener (as requestTiling wraps it) forwards progress to the peer and takes its answer. */
  @Test
  public void engineForwardsTilingProgressToThePeer() {
    WpsAndroid engine = new WpsAndroid(RuntimeEnvironment.getApplication());
    TilingListener forward = new ForwardingTilingListener(engine, new TilingListenerImplementor());

    assertEquals(WPSContinuation.WPS_STOP, forward.tilingCallback(1, 3));
    assertEquals(List.of("1/3"), ShadowTilingListenerImplementor.heard);
  }
}
