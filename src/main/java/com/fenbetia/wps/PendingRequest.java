package com.fenbetia.wps;

import com.fenbetia.spi.Timestamp;

import java.util.concurrent.Future;

/**
 * An asynchronous request we're sending to the server.
 */
final class PendingRequest
{
    /** the Future of the thread the request execution is running on */
    final Future future;
    /** which iteration this was started on */
    final int    iteration;
    /** the number of scans performed at the time the request was sent */
    final int    scansCompleted;
    /** a timer */
    final Timestamp timer;

    /**
     * The timer marks when the request was started; it is used for the unauthorized back-off and
     * for elapsed time in toString.
     */
    PendingRequest(final Future future, final int iteration, final int scansCompleted,
                   final Timestamp timer)
    {
        this.future = future;
        this.iteration = iteration;
        this.scansCompleted = scansCompleted;
        this.timer = timer;
    }

    @Override
    public String toString()
    {
        // timer.elapsed() shows how long the request has been in flight.
        return "iteration=" + iteration + " scansCompleted=" + scansCompleted
               + " timer=" + timer.elapsed();
    }
}
