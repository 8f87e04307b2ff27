/*
 * Builds GSM cell identities from MCC, MNC, cell id and LAC, with create as the checked entry
 * point that returns null instead of an instance when a field fails validation. Validation checks
 * the PLMN first, then the LAC, then that the cell id fits in 16 bits, logging the rejected value
 * at debug level. Instances can be copied, cloned, packed into a long and printed as a bracketed
 * list.
 */
package com.fenbetia.spi.cell;

import com.fenbetia.spi.report.Logger;

/**
 * a GSM cell identifier
 *
 */
public class GsmCellIdentity extends GsmFamilyCellIdentity
{
    private static final Logger log = Logger.forClass(GsmCellIdentity.class);

    public GsmCellIdentity(int mcc, int mnc, int cellId, int lac)
    {
        super(mcc, mnc, cellId, lac);
    }

    /**
     * Callers must check for null, since rejected inputs produce no exception.
     */
    public static GsmCellIdentity create(int mcc, int mnc, int cellId, int lac)
    {
    	if (isValid(mcc, mnc, cellId, lac))
    		return new GsmCellIdentity(mcc, mnc, cellId, lac);
    	else
    		return null;
    }

    private static boolean isValid(int mcc, int mnc, int cellId, int lac)
    {
        Logger log = GsmCellIdentity.log;
        boolean debug = log.isDebug();

        if (!Plmn.isValidPlmn(mcc, mnc))
            return false;
        if (!isValidLac(lac))
        {
            if (debug)
                log.debug((new StringBuilder()).append("invalid lac: ").append(lac).toString());
            return false;
        } else
        if (cellId >>> 16 != 0)
        {
            if (debug)
                log.debug((new StringBuilder()).append("invalid ci: ").append(cellId).toString());
            return false;
        } else
        {
            return true;
        }
    }

    @Override
    public CellIdentity copy()
    {
        // Goes through the constructor rather than create, so the copy is not revalidated.
        return new GsmCellIdentity(getPlmn().getMcc(), getPlmn().getMnc(), getCid(), getLac());
    }

    @Override
    public boolean isValid()
    {
        // Reports valid unconditionally; the range checks run only in create.
        return true;
    }

    @Override
    public Object clone()
    {
        return copy();
    }

    /**
     * Packs getCid into bits 0-15, getLac into 16-31, the MNC from bit 32 and the MCC from bit 42.
     * A valid MNC (at most 999) fits the 10 bits below the MCC. Example: MCC 310, MNC 260, getLac
     * 1, getCid 2 gives (310<<42)|(260<<32)|65536|2.
     */
    public long toLong()
    {
        return ((long)getPlmn().getMcc() << 42) | ((long)getPlmn().getMnc() << 32) | ((long)getLac() << 16) | getCid();
    }

    @Override
    public String toString()
    {
        return (new StringBuilder()).append("[gsm,").append(getPlmn().getMcc()).append(",").append(getPlmn().getMnc()).append(",").append(getCid()).append(",").append(getLac()).append("]").toString();
    }
}
