/*
 * Adapts the location library's periodic callback: each result or error is logged and posted to
 * the manager's scheduler for delivery to clients, and the library is told to continue.
 */
package com.dravizo.context;

import com.fenbetia.wps.WPSContinuation;
import com.fenbetia.wps.WPSLocation;
import com.fenbetia.wps.WPSPeriodicLocationCallback;
import com.fenbetia.wps.WPSReturnCode;

class PeriodicCallback implements WPSPeriodicLocationCallback
{
    final PeriodicLocationManager owner;

    PeriodicCallback(PeriodicLocationManager owner)
    {
        this.owner = owner;
    }

    @Override
    public WPSContinuation onResult(WPSReturnCode code)
    {
        if (owner.log.isDebugEnabled())
            owner.log.debug("location callback handleError: " + code);

        owner.handler.postNamed("handleWPSError", new ErrorDelivery(this, code));

        // Continuing even on errors keeps the periodic request alive; one-shot clients decide for
        // themselves when to give up.
        return WPSContinuation.WPS_CONTINUE;
    }
    
    @Override
    public void onFinished()
    {
        owner.log.debug("location callback done");
    }

    @Override
    public WPSContinuation handleWPSPeriodicLocation(WPSLocation location)
    {
        if (owner.log.isDebugEnabled())
            owner.log.debug("handleWPSPeriodicLocation: " + location);

        owner.handler.postNamed("handleWPSPeriodicLocation", new LocationDelivery(this, location));

        return WPSContinuation.WPS_CONTINUE;
    }
}
