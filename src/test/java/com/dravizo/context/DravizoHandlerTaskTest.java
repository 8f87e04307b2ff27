package com.dravizo.context;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import nordevex.DravizoHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DravizoHandlerTaskTest.ShadowDravizoHandler.class)
public class DravizoHandlerTaskTest {

  /** Records what reaches DravizoHandler's managed handlers (absent). */
  @Implements(DravizoHandler.class)
  public static class ShadowDravizoHandler {
    static final List<String> calls = new ArrayList<>();

    @Implementation
    protected void n_onComplete(int status, Object result) {
      calls.add("complete " + status + " " + result);
    }

    @Implementation
    protected void n_onSuccess(Object result) {
      calls.add("success " + result);
    }

    @Implementation
    protected void n_onFailure(int errorCode) {
      calls.add("failure " + errorCode);
    }
  }

  /** One DravizoHandler set as all three listeners of a task hears its completion and outcome. */
  @Test
  public void dravizoHandlerReceivesTaskCompletion() {
    DravizoHandler handler = new DravizoHandler();
    CompletableTask done = new CompletableTask();
    done.setOnCompleteListener(handler).setOnSuccessListener(handler).setOnFailureListener(handler);
    done.finish(0, "venues");
    CompletableTask failed = new CompletableTask();
    failed.setOnCompleteListener(handler).setOnSuccessListener(handler).setOnFailureListener(handler);
    failed.setStatus(1007);
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(List.of("complete 0 venues", "success venues", "complete 1007 null", "failure 1007"),
        ShadowDravizoHandler.calls);
  }
}
