/*
 * Receives location results with a reason code, context set changes and error messages.
 */
package com.dravizo.context;

import com.fenbetia.wps.Location;

import java.util.Set;

interface ContextCallback {
   void onLocation(Location location, int reason);

   void onUpdate(Set context);

   void onError(String errorMessage);
}
