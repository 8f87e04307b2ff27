package com.fenbetia.wps;

import android.content.Context;

/**
 * Object to handle periodic location request
 */

public class PeriodicLocationRequest extends WpsAndroid {
  /**
   * Constructor.
   *
   * @param application_context The Android context.
   */
  public PeriodicLocationRequest(Context application_context) {
    super(application_context);
  }

  /**
   * Initiates periodic location request.
   *
   * @param authentication     An authentication object.
   * @param period             The period between location requests, in seconds.
   * @param iterations         Not used; the request is made with 0 iterations.
   * @param periodicLocationCallback The object to call back on completion.
   */
  public void startPeriodic(
      WPSAuthentication authentication,
      int period,
      int iterations,
      WPSPeriodicLocationCallback periodicLocationCallback) {
    // The period in seconds becomes milliseconds. For example, 30 gives 30000. The iterations
    // argument is ignored and 0 is passed, and no street address lookup is requested.
    super.requestPeriodicLocation(authentication, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP,
        period * 1000, 0, periodicLocationCallback);
  }

  @Override
  protected boolean usesFallback() {
    return true;
  }
}
