/*
 * Android broadcast receiver that initializes Accelerator with its context on every broadcast,
 * ignoring the intent.
 */
package com.dravizo.context;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WakeUpReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Accelerator.init(context);
  }
}
