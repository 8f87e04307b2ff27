/*
 * Applies a new API key on the queue; an unchanged key is only logged, and either way the task
 * completes with a null result.
 */
package com.dravizo.context;

class SetKeyRunnable implements Runnable {
    final AcceleratorManager owner;
    final String key;
    final CompletableTask task;

    SetKeyRunnable(AcceleratorManager owner, String key, CompletableTask task) {
        super();
        this.owner = owner;
        this.key = key;
        this.task = task;
    }

    @Override
    public void run() {
        // On a change, the new key is stored first, then cached config is cleared, campaign
        // monitoring is shut down and the key is handed to locationEngine.
        if(!this.owner.settings.getKey().equals(this.key)) {
            this.owner.log.info("key changed");

            this.owner.settings.setKey(this.key);
            this.owner.settings.clearConfig();
            this.owner.campaignMonitor.shutdown();
            this.owner.locationEngine.setKey(this.key);
        }
        else {
            this.owner.log.debug("key hasn\'t changed");
        }

        this.task.setResult(null);
    }
}
