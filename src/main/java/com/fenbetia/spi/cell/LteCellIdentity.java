package com.fenbetia.spi.cell;

import com.fenbetia.spi.report.Logger;

/**
 * LTE cell identity: PLMN, cell id and tracking area code.
 */
public final class LteCellIdentity extends CellIdentity {
    private final Plmn  plmn;
    private final int ci;
    private final int tac;

    public LteCellIdentity(int mcc, int mnc, int ci, int tac) {
        plmn = new Plmn(mcc, mnc);
        this.ci = ci;
        this.tac = tac;
    }

    static private boolean isValid(int mcc, int mnc, int ci, int tac) {
        if (!Plmn.isValidPlmn(mcc, mnc)) {
            return false;
        }
        // The cell id must fit in 28 bits and the TAC in 16. Negative values and Integer.MAX_VALUE
        // fail.
        if (ci >>> 28 != 0) {
            log.debug("invalid lte cell id: " + ci);
            return false;
        }
        if (tac >>> 16 != 0) {
            log.debug("invalid lte cell tac: " + tac);
            return false;
        }
        return true;
    }

    public static LteCellIdentity create(int mcc, int mnc, int ci, int tac) {
        if (!isValid(mcc, mnc, ci, tac)) {
            return null;
        }
        return new LteCellIdentity(mcc, mnc, ci, tac);
    }

    private static long packKey(int mcc, int mnc, int ci) {
        // mcc above bit 38, mnc in bits 28 to 37, and ci in the low 28 bits, relying on the check
        // in isValid.
        return (((long) mcc) << 38) | (((long) mnc) << 28) | ci;
    }

    private static final Logger log = Logger.forClass(LteCellIdentity.class);

    public Plmn getPlmn() {
        return plmn;
    }

    public long getDefaultKey() {
        return getKey(0);
    }

    @Override
    public CellIdentity copy() {
        return new LteCellIdentity(plmn.getMcc(), plmn.getMnc(), ci, tac);
    }

    /**
     * Shifts only the low byte, clamped to 0 to 255. E.g. 0x1234 with +5 gives 0x1239, and 0x12FE
     * with +5 gives 0x12FF.
     */
    private static int offsetLowByte(int lower, int offset) {
        if (offset != 0) {
            return (lower & 0xFFFFF00) |
              Math.max(0, Math.min(0xFF, (lower&0xFF) + offset));
        } else {
            return lower;
        }
    }

    public long getKey(int offset) {
        return packKey(plmn.getMcc(), plmn.getMnc(), offsetLowByte(ci, offset));
    }

    public int getCi() {
        return ci;
    }

    public boolean hasTac() {
        // A TAC of 0 counts as absent.
        return tac > 0;
    }

    public int getTac() {
        return tac;
    }

    @Override
    public int hashCode() {
        return ci;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    private static final boolean assertionsOff = true;
    @Override
    public int compareWith(CellIdentity cid) {
        // The TAC is not compared. For ids built by create() both ci values are non-negative and
        // under 2^28, so the subtraction cannot overflow.
        final int result = super.compareWith(cid);
        if (result != 0) {
            return result;
        }
        try {
            final LteCellIdentity other = (LteCellIdentity) cid;
            final int i = plmn.compareWith(other.getPlmn());
            if (i != 0) {
                return i;
            }
            return ci - other.ci;
        } catch (ClassCastException ex) {
            if (!assertionsOff) {
                final AssertionError ae = new AssertionError(ex.toString());
                throw ae;
            }
            return -1; // fallback only
        }
    }

    @Override
    public int compareTo(final Object obj) {
        return compareWith((CellIdentity)obj);
    }

    @Override
    public String toString() {
        return "[lte," + plmn.getMcc() + "," + plmn.getMnc() + "," + ci + "," + tac + "]";
    }

    @Override
    public Object clone() {
        return this.copy();
    }
}
