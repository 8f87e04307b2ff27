package com.fenbetia.spi.cell;

import com.fenbetia.spi.report.Logger;

import java.util.Locale;

/**
 * Cell tower, consisting of a System ID (SID), Network ID (NID) and Base Station ID (BSID).  Used
 * for CDMA tower identification.
 *
 */
public class CdmaCellId extends CellIdentity {
  private static final Logger log = Logger.getLogger(CdmaCellId.class);

  private final int sid;
  private final int nid;
  private final int bsid;

  public CdmaCellId(int sid, int nid, int bsid) {
    this.sid = sid;
    this.nid = nid;
    this.bsid = bsid;
  }

  /**
   * Creates a new CDMA cell instance.
   *
   * @param sid the system ID
   * @param nid the network ID
   * @param bsid the base station ID
   *
   * @return the newly created cell, or <code>null</code> if any ID is out of range
   */
  public static CdmaCellId create(int sid, int nid, int bsid) {
    // Out-of-range ids give null rather than an exception, so callers must check.
    if (isValid(sid, nid, bsid)) {
      return new CdmaCellId(sid, nid, bsid);
    }
    return null;
  }
  
  private static boolean isValid(int sid, int nid, int bsid) {
    // Unsigned shifts bound the ranges: sid fits 15 bits (0..32767), nid and bsid 16 bits
    // (0..65535). Negative values always fail because their high bits are set.
    if ((sid >>> 15) != 0) {
      log.warn("invalid cdma sid: " + sid);
      return false;
    }
    if ((nid >>> 16) != 0) {
      log.warn("invalid cdma nid: " + nid);
      return false;
    }
    if ((bsid >>> 16) != 0) {
      log.warn("invalid cdma bsid: " + bsid);
      return false;
    }
    return true;
  }
  
  @Override
  public int compareWith(CellIdentity another) {
    int diff = super.compareWith(another);
    if (diff != 0) {
      return diff;
    }
    try {
      CdmaCellId cid = (CdmaCellId) another;
      // Within those ranges the subtraction cannot overflow. The public constructor skips that
      // check.
      diff = sid - cid.sid;
      if (diff != 0) {
        return diff;
      }
      diff = nid - cid.nid;
      if (diff != 0) {
        return diff;
      }
      diff = bsid - cid.bsid;
      if (diff != 0) {
        return diff;
      }
    } catch (ClassCastException e) {
      return -1;
    }
    return 0;
  }
  
  @Override
  public int hashCode() {
    // Hashes on bsid alone, which stays consistent with equals since equal ids share bsid.
    int hash = bsid;
    return hash;
  }
  
  @Override
  public CellIdentity copy() {
    return new CdmaCellId(sid, nid, bsid);
  }

  @Override
  public Object clone() {
    return copy();
  }

  @Override
  public int compareTo(Object another) {
    return compareWith((CellIdentity) another);
  }

  /**
   * Retrieve the system ID
   *
   * @return the system ID
   */
  public int getSid() {
    return sid;
  }

  /**
   * Retrieve the network ID
   *
   * @return the network ID
   */
  public int getNid() {
    return nid;
  }

  /**
   * Retrieve the base station ID
   *
   * @return the base station ID
   */
  public int getBsid() {
    return bsid;
  }
  
  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public String toString() {
    return String.format(Locale.US,   "[cdma,%d,%d,%d]", sid, nid, bsid);
  }
}
