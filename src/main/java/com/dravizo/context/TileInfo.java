/*
 * Describes a campaign tile by tile id and campaign name, with its version and size.
 */
package com.dravizo.context;

class TileInfo {
  public final String tileID;
  public final String campaignName;
  public final int version;
  public final int size;

  TileInfo(String tileID, String campaignName, int version, int size) {
    this.tileID = tileID;
    this.campaignName = campaignName;
    this.version = version;
    this.size = size;
  }
  
  @Override
  public boolean equals(Object other) {
    // Only tileID and campaignName count, and only for the exact same class, so entries differing
    // in version or size are equal; a null tileID or campaignName throws here and in hashCode.
    return other != null && other.getClass() == getClass() &&
        tileID.equals(((TileInfo) other).tileID) &&
        campaignName.equals(((TileInfo) other).campaignName);
  }
  
  @Override
  public int hashCode() {
    int hash = 1;
    hash = 31 * hash + campaignName.hashCode();
    hash = 31 * hash + tileID.hashCode();
    return hash;
  }
  
  @Override
  public String toString() {
    return "tileID:" + tileID + 
        " campaignName:" + campaignName +
        " version:" + version + 
        " size:" + size;
  }
}
