/*
 * TaskScheduler that can also take an Android Intent and report whether it handled it.
 */
package com.dravizo.context;

import android.content.Intent;

public interface IntentScheduler extends TaskScheduler {
   boolean handleIntent(Intent intent);
}
