/*
 * Receives each WPSReturnCode and answers with a WPSContinuation.
 */
package com.fenbetia.wps;

public interface ResultCallback
{
    void onFinished();
    WPSContinuation onResult(WPSReturnCode result);
}
