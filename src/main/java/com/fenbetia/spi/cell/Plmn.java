/*
 * Holds an MCC and MNC pair that cannot change after construction, and orders pairs by MCC first,
 * then MNC. Range checking is a separate static test, isValidPlmn, because the package-private
 * constructor stores whatever it is given.
 */
package com.fenbetia.spi.cell;

import com.fenbetia.spi.report.Logger;

/**
 * Represents a conventional 3GPP PLMN, (Public Land Mobile Network) that uniquely identifies a Mobile
 * Network Operator.
 *
 */
public final class Plmn implements Comparable
{

    private static final Logger log = Logger.forClass(Plmn.class);
    private final int mcc;
    private final int mnc;

    Plmn(int mcc, int mnc)
    {
        this.mcc = mcc;
        this.mnc = mnc;
    }

    public static boolean isValidPlmn(int mcc, int mnc)
    {
        // Valid MCCs are 200..799 and 900..999, MNCs 0..999; for example MCC 850 falls in the
        // excluded 800s and is rejected, as is MNC 1000.
        if(mnc < 0 || 999 < mnc || mcc < 200 || (800 <= mcc && mcc < 900) || 999 < mcc)
        {
            Logger log = Plmn.log;
            if(log.isDebug())
                log.debug((new StringBuilder()).append("Invalid plmn mcc:").append(mcc).append(" mnc:").append(mnc).toString());
            return false;
        } else
        {
            return true;
        }
    }

    public int getMcc()
    {
        return mcc;
    }

    public int compareWith(Plmn other)
    {
        // The difference gives the order directly: MCC 310 against 262 yields 48, so 310 sorts
        // after; equal MCCs fall through to the MNC difference.
        int v = mcc - other.mcc;

        if (v != 0){
        	return v;
        }
    	return mnc- other.mnc;
    }

    public int getMnc()
    {
        return mnc;
    }

    @Override
    public int compareTo(Object other)
    {
        // A non-Plmn argument raises ClassCastException.
        return compareWith((Plmn) other);
    }
}
