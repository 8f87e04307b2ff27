/*
 * Holds the fixed settings of one position request: authentication, result callback, user period,
 * iteration count and street-address lookup mode. RequestSlots keeps one of these as the current
 * request and may keep another as pending.
 */
package com.fenbetia.wps;

// object that holds the parameters for a position request
class RequestParams
{
    final WPSAuthentication authentication;
    final ResultCallback callback;
    final long userPeriod;
    final int iterations;
    final WPSStreetAddressLookup streetAddressLookup;

    RequestParams
        (WPSAuthentication authentication_, ResultCallback callback_,
         long user_period_ms_, int num_iterations_,
         WPSStreetAddressLookup streetAddressLookup_)
    {
        authentication = authentication_;
        callback = callback_;
        userPeriod = user_period_ms_;
        iterations = num_iterations_;
        streetAddressLookup = streetAddressLookup_;
    }

    public String toString()
    {
        // String concatenation prints a null field as the text null.
        return ("authentication=" + authentication +
                " callback=" + callback +
                " userPeriod=" + userPeriod +
                " iterations=" + iterations +
                " streetAddressLookup=" + streetAddressLookup);
    }
}
// end of class RequestParams
