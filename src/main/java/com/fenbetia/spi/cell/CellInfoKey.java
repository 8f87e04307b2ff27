package com.fenbetia.spi.cell;

import android.telephony.CellInfo;

import com.fenbetia.util.Pair;

// key of a cell identity and the CellInfo it was read from
class CellInfoKey extends Pair {
    final Jbmr1CellAdapter owner;

    public CellInfoKey(Jbmr1CellAdapter outer, CellIdentity cell, CellInfo info) {
        super(cell, info);
        owner = outer;
    }

    @Override
    public boolean equals(Object o) {
        try {
            // same cell identity and same CellInfo timestamp
            final CellInfoKey that = (CellInfoKey) o;
            if (first.equals(that.first) && 
              (((CellInfo)second).getTimeStamp() == ((CellInfo)(that.second)).getTimeStamp())) {
                return true;
            }
            return false;
        } catch (ClassCastException ex) {
            // Objects that are not CellInfoKeys are never equal.
            return false;
        }
    }
}
