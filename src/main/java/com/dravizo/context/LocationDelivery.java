/*
 * Runs on the scheduler to map one periodic location and deliver it, or a filtered notice, to each
 * registered client.
 */
package com.dravizo.context;

import com.fenbetia.wps.LocationFix;
import com.fenbetia.wps.WPSLocation;

import java.util.ArrayList;

class LocationDelivery implements Runnable
{
    final PeriodicCallback parent;
    final WPSLocation location;

    LocationDelivery(PeriodicCallback parent, WPSLocation location)
    {
        this.parent = parent;
        this.location = location;
    }

    @Override
    public void run()
    {
        LocationFix fix = parent.owner.locationMapper.mapLocation((LocationFix) location);
        // A filtered result leaves the previous last location in place.
        if (fix != null) parent.owner.lastLocation = fix;
        // The snapshot of keys lets clients such as one-shot wrappers deregister in the middle of
        // the loop.
        ArrayList<LocationClient> iterable = new ArrayList<>(parent.owner.clientPeriods.keySet());
        for (LocationClient client : iterable)
        {
            if (fix != null)
                client.onLocation(fix.clone());
            else
                client.onFiltered();
        }
    }
}
