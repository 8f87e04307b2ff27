/*
 * Runs a Callable as a FutureTask and, once it finishes by result, exception or cancellation,
 * offers the task itself to the EventSink given at construction.
 */
package com.fenbetia.wps;

import com.fenbetia.util.EventSink;
import com.fenbetia.util.EventSource;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A FutureTask that offers itself to its EventSink on completion.
 */
class SinkFuture extends FutureTask implements EventSource
{
    private final EventSink es;

    public SinkFuture(final EventSink es, final Callable callable)
    {
        super(callable);

        this.es = es;
    }

    @Override
    public void attach(final EventSink es)
    {
        // The sink is final and set only by the constructor, so any later attach is refused.
        throw new UnsupportedOperationException("can't reassign the EventSink");
    }

    @Override
    protected void done()
    {
        es.offer(this);
    }
}
