package com.fenbetia.wps;

/**
 * A thread which can be stopped and which can get its task out
 */
public class StoppableThread extends Thread {
    /** task executed in this thread */
    private final ServiceTask task;

    /**
     * Creates a StoppableThread instance.
     *
     * @param task the task to run
     */
    public StoppableThread(ServiceTask task) {
        // The task is this thread's Runnable.
        super(task);
        this.task = task;
    }


    /*
     * Notifies the task and interrupts this thread
     */
    public final void cancel() {
        // doWork runs on the calling thread, before the interrupt.
        task.doWork();

        // prepare shutdown
        interrupt();

        // Thread.interrupted() clears the interrupt status of the thread calling cancel.
        Thread.interrupted(); // clear interrupt
    } // cancel

    /**
     * Returns the task executed in this thread
     */
    public ServiceTask getTask() {
        return task;
    }
}
