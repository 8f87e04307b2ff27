/*
 * A scheduled task that calls the drive-in filter's GPS handler through the listener it wraps.
 */
package com.dravizo.context;

class DriveInLocationTask implements Runnable {
    final DriveInLocationListener owner;
    DriveInLocationTask(DriveInLocationListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.onGpsLocation();
    }
}
