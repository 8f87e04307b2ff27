/*
 * Receives the raw IP location response and posts it to the manager's scheduler as a task instead
 * of handling it in the calling context.
 */
package com.dravizo.context;

class IpLocationCallback implements ResponseCallback
{
    final PeriodicLocationManager owner;
    final CompletableTask callback;

    IpLocationCallback(PeriodicLocationManager owner, CompletableTask callback)
    {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onResult(byte[] bytes, int httpStatus)
    {
        owner.handler.postNamed("onIPLocation", new IpLocationTask(this, bytes, httpStatus));
    }
}
