/*
 * Scheduled task that hands a stored IP location response body, HTTP status and completion task to
 * the manager for parsing.
 */
package com.dravizo.context;

class IpLocationTask implements Runnable
{
    final IpLocationCallback parent;
    final byte[] bytes;
    final int httpStatus;

    IpLocationTask(IpLocationCallback parent, byte[] bytes, int httpStatus)
    {
        this.parent = parent;
        this.bytes = bytes;
        this.httpStatus = httpStatus;
    }

    @Override
    public void run()
    {
        parent.owner.handleIpResponseBridge(bytes, httpStatus, parent.callback);
    }
}
