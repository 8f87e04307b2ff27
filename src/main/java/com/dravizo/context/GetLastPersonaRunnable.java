/*
 * Queued by getLastPersona; after the API-key gate it reads the stored persona pair from
 * personaManager and finishes the task with it.
 */
package com.dravizo.context;

import com.fenbetia.util.Pair;

class GetLastPersonaRunnable implements Runnable {
    final AcceleratorManager owner;
    final CompletableTask task;

    GetLastPersonaRunnable(AcceleratorManager owner, CompletableTask task) {
        super();
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        if(!this.owner.requireApiKey(this.task)) {
            return;
        }

        this.owner.log.info("getLastPersona");
        Pair persona = owner.personaManager.getPersona();
        // The pair's first element is cast to Integer to become finish's int argument, so a
        // non-Integer value would throw ClassCastException.
        this.task.finish(((Integer) persona.first).intValue(), persona.second);
    }
}
