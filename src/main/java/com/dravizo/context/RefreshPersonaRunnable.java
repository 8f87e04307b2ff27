/*
 * Queued by refreshPersona; it needs both the API key and location permission, then leaves
 * completing the task to personaManager.refresh.
 */
package com.dravizo.context;

class RefreshPersonaRunnable implements Runnable {
    final AcceleratorManager owner;
    final CompletableTask task;

    RefreshPersonaRunnable(AcceleratorManager owner, CompletableTask task) {
        super();
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        if(!this.owner.requireApiKey(this.task) || !this.owner.requireLocationPermission(this.task)) {
            return;
        }

        this.owner.log.info("refreshPersona");
        this.owner.personaManager.refresh(this.task);
    }
}
