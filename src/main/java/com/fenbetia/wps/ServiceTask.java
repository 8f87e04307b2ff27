/*
 * Combines Runnable with a separate doWork method that implementers must provide.
 */
package com.fenbetia.wps;

public interface ServiceTask extends Runnable {
    public void doWork();
}
