package com.fenbetia.spi.cell;

/**
 * a cell identifier made of a PLMN and two numeric codes
 *
 */
public abstract class GsmFamilyCellIdentity extends CellIdentity
{
    private static final boolean assertionsOff = true;
    private final Plmn plmn;
    private final int lac;
    private final int cid;

    /**
     * Takes the cell id before the lac, in the order of the subclasses' create methods.
     */
    protected GsmFamilyCellIdentity(int mcc, int mnc, int ci, int lac)
    {
        plmn = new Plmn(mcc, mnc);
        this.lac = lac;
        cid = ci;
    }

    /**
     * Valid means nonzero, not 0xfffe and within 16 bits; negatives fail because >>> keeps their
     * high bits, e.g. -1 >>> 16 = 0xFFFF.
     */
    protected static boolean isValidLac(int lac)
    {
        return lac != 0 && lac != 0xfffe && (lac >>> 16) == 0;
    }

    @Override
    public int compareWith(CellIdentity other)
    {
        int v;
        GsmFamilyCellIdentity that;
        int pr;
        if ((v = super.compareWith(other)) != 0)
        {
            return v;
        }
        try
        {
            that = (GsmFamilyCellIdentity) other;
            pr = plmn.compareWith(that.getPlmn());
            if (pr != 0) return pr;
        }
        catch(ClassCastException cce){
        	if(!assertionsOff)
        		throw new AssertionError(cce.toString());
          	return -1;
        }
    	if (this.lac < that.lac){
    		return -1;
    	} else if (this.lac > that.lac){
    		return 1;
    	} else{
    		return this.cid- that.cid;
    	}
    }

    public int getLac()
    {
        return lac;
    }

    @Override
    public int compareTo(Object other)
    {
        return compareWith((CellIdentity) other);
    }

    public boolean hasCid()
    {
        // A cid of -1 marks an absent CID.
        return cid != -1;
    }

    public int getCid()
    {
        return cid;
    }

    public Plmn getPlmn()
    {
        return plmn;
    }

    @Override
    public int hashCode()
    {
        return lac ^ cid;
    }


}
