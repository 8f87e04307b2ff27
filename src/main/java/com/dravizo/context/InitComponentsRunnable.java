/*
 * Runs AcceleratorManager.initComponents on the queue; the constructor posts it first so the
 * shared components exist before later work uses them.
 */
package com.dravizo.context;

import com.fenbetia.spi.ContextHolder;

class InitComponentsRunnable implements Runnable {
    final AcceleratorManager owner;
    final ContextHolder holder;

    InitComponentsRunnable(AcceleratorManager owner, ContextHolder holder) {
        super();
        this.owner = owner;
        this.holder = holder;
    }

    @Override
    public void run() {
        this.owner.initComponents(this.holder);
    }
}
