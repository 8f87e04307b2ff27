/*
 * Immutable record of one venue: id, name, address, coordinates, contact details and ad category,
 * all public final fields set once by the constructor.
 */
package com.dravizo.context;

import com.fenbetia.obfuscation.NotObfuscated;

@NotObfuscated
public class VenueInfo {
  public final long venueId;
  public final String name;
  public final StreetAddress address;
  public final double latitude;
  public final double longitude;
  public final ContactInfo contactInfo;
  public final AdCategory adCategory;

  public VenueInfo(
      long venueId,
      String name,
      StreetAddress address,
      double latitude,
      double longitude,
      ContactInfo contactInfo,
      AdCategory adCategory) {
    this.venueId = venueId;
    this.name = name;
    this.address = address;
    this.latitude = latitude;
    this.longitude = longitude;
    this.contactInfo = contactInfo;
    this.adCategory = adCategory;
  }

  /**
   * Example: id 7, name Cafe and coordinates 1.5, 2.5 give ident:7 name:'Cafe' address:...
   * <1.5,2.5>, followed by the bracketed contact info and ad category.
   */
  @Override
  public String toString() {
    return "ident:"
        + venueId
        + " name:'"
        + name
        + "' address:"
        + address
        + " <"
        + latitude
        + ","
        + longitude
        + "> contactInfo:["
        + contactInfo
        + "] adCategory:["
        + adCategory
        + "]";
  }
}
