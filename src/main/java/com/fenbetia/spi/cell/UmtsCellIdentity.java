package com.fenbetia.spi.cell;

import com.fenbetia.spi.report.Logger;

/**
 * UMTS cell identity with an optional primary scrambling code (-1 when absent).
 */

public class UmtsCellIdentity extends GsmFamilyCellIdentity {

    private static final Logger log = Logger.forClass(UmtsCellIdentity.class);

    private int psc;

    private static long packKey(int mcc, int mnc, int lac, int ci) {
        // The ci is masked to 28 bits before packing.
        return ((long)mcc << 54) | ((long)mnc << 44) | ((long)lac << 28) | (ci&0x0FFFFFFF);
    }

    /**
     * Shifts only the low 16 bits, clamped to 0 to 0xFFFF. E.g. 0x10005 with +3 gives 0x10008, and
     * 0xFFFE with +5 gives 0xFFFF.
     */
    private static int offsetLowWord(int lower, int offset) {
        if (offset != 0) {
            return (lower & 0xFFF0000) |
              Math.max(0, Math.min(0xFFFF, (lower&0xFFFF) + offset));
        } else {
            return lower;
        }
    }

    static private boolean isValid(int mcc, int mnc, int cid, int lac, int psc) {

        final Logger logger = log;
        final boolean logging = logger.isDebugEnabled();
        if (!Plmn.isValidPlmn(mcc, mnc)) {
            return false;
        }
        if (!GsmFamilyCellIdentity.isValidLac(lac)) {
            if (logging) {
                logger.debug("invalid lac: " + lac);
            }
            return false;
        }
        if (cid >>> 28 != 0) {
            if (logging) {
                logger.debug("invalid ci: " + cid);
            }
            return false; // not a valid cell id
        }
        // -1 is the marker for no PSC, so the accepted range is -1 to 511.
        if (psc < -1 || psc > 511) {
            if (logging) {
                logger.debug("invalid psc: " + psc);
            }
            return false; // not a valid primary scrambling code
        }
        return true;
    }

    /**
     * Builds the id without a PSC.
     */
    public static UmtsCellIdentity createDefault(int mcc, int mnc, int ci, int lac) {
        return create(mcc, mnc, ci, lac, -1);
    }

    public static UmtsCellIdentity create(int mcc, int mnc, int ci, int lac, int psc) {
        if (!isValid(mcc, mnc, ci, lac, psc)) {
            return null;
        }
        return new UmtsCellIdentity(mcc, mnc, ci, lac, psc);
    }

    public UmtsCellIdentity(int mcc, int mnc, int ci, int lac, int psc) {
        super(mcc, mnc, ci, lac);
        this.psc = psc;
    }

    public boolean hasPsc() {
        return psc != -1;
    }

    public int getPsc() {
        return psc;
    }

    public long getDefaultKey() {
        return getKey(0);
    }

    public long getKey(int ciOffset) {
        return packKey(getPlmn().getMcc(), getPlmn().getMnc(), getLac(), offsetLowWord(getCid(), ciOffset));
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public String toString() {
        return "[umts," + getPlmn().getMcc() + "," + getPlmn().getMnc() +
          "," + getCid() + "," + getLac() + "," + getPsc() + "]";
    }

    @Override
    public CellIdentity copy() {
        return new UmtsCellIdentity(getPlmn().getMcc(), getPlmn().getMnc(), getCid(), getLac(), getPsc());
    }

    @Override
    public Object clone() {
        return copy();
    }
}
