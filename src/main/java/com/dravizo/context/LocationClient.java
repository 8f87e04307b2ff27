/*
 * Receives location results, filtered notices and errors delivered to registered clients.
 */
package com.dravizo.context;

import com.fenbetia.wps.LocationFix;
import com.fenbetia.wps.WPSReturnCode;

interface LocationClient
{
    void onError(WPSReturnCode code);

    void onLocation(LocationFix fix);

    void onFiltered();
}
