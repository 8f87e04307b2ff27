/*
 * Runs on the scheduler to pass one location error to every client registered with the owning
 * manager.
 */
package com.dravizo.context;

import com.fenbetia.wps.WPSReturnCode;

import java.util.ArrayList;
import java.util.Iterator;

class ErrorDelivery implements Runnable
{
    final PeriodicCallback parent;
    final WPSReturnCode code;

    ErrorDelivery(PeriodicCallback parent, WPSReturnCode code)
    {
        this.parent = parent;
        this.code = code;
    }

    @Override
    public void run()
    {
        // Copying the keys lets a client remove itself during onError without changing the map
        // being walked.
        ArrayList snapshot = new ArrayList(parent.owner.clientPeriods.keySet());
        for (Iterator iter = snapshot.iterator(); iter.hasNext();)
            ((LocationClient) iter.next()).onError(code);
    }
}
