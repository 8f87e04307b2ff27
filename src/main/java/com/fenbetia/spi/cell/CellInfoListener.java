/*
 * Receives telephony callbacks and forwards them to the owning adapter, but drops updates that
 * arrive too soon after the listener is built. The clock starts when the listener is created.
 * seenFirst records that a cell info update has arrived, whether or not that update was forwarded.
 */
package com.fenbetia.spi.cell;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.wps.WpsConfig;

import java.util.List;

class CellInfoListener extends PhoneStateListener {
    final Jbmr1CellAdapter owner;
    final Timestamp clock = Timestamp.obtain();
    boolean seenFirst;

    CellInfoListener(Jbmr1CellAdapter outer) {
        owner = outer;
    }

    @Override
    public void onCellInfoChanged(List infos) {
        // Only the first cell info update is checked against the initial latency. seenFirst is set
        // before the check, so every later update is forwarded, and from then on signal strength
        // updates pass as well.
        if (!seenFirst) {
            seenFirst = true;
            if (clock.elapsed() < WpsConfig.getAndroidCellApiInitialUpdateLatency()) {
                if (owner.log.isDebugEnabled()) {
                    owner.log.debug("skipped first onCellInfoChanged(" + infos + ")");
                }
                return;
            }
        }
        owner.onCellInfoChanged2(infos);
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        owner.onServiceStateChanged2(serviceState);
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength strength) {
        if (!seenFirst && (clock.elapsed() < WpsConfig.getAndroidCellApiInitialUpdateLatency())) {
            if (owner.log.isDebugEnabled()) {
                owner.log.debug("skipped onSignalStrengthsChanged(" + strength + ")");
            }
        } else {
            owner.onSignalStrengthChanged(strength);
        }
    }
}
