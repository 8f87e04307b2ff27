/*
 * Location fix whose coordinates and time can't change once built, carrying an accuracy in metres,
 * a street address, a location type and an area level. Its age comes from a Timestamp taken at
 * construction: getTime and toString both read it, and the setters for altitude, latitude,
 * longitude and time throw instead of changing the fix.
 */
package com.dravizo.context;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.wps.Location;

class CachedLocation extends Location {
   private final Timestamp status;
   private final int accuracy;
   private final StreetAddress address;
   private final com.dravizo.context.IPLocationType locationType;
   private final com.dravizo.context.AreaLevel sourceInfo;
   /**
    * Assigned only after super(...) returns, so a setter called while the Location constructor
    * runs still reads false and passes through; after that, all four overridden setters throw.
    */
   private final boolean frozen;

   CachedLocation(double latitude, double longitude, int accuracy, com.dravizo.context.StreetAddress address, com.dravizo.context.IPLocationType locationType, com.dravizo.context.AreaLevel sourceInfo) {
      super(latitude, longitude, System.currentTimeMillis());
      this.status = Timestamp.obtain();
      this.accuracy = accuracy;
      this.address = address;
      this.locationType = locationType;
      this.sourceInfo = sourceInfo;
      this.frozen = true;
   }

   public Timestamp getStatus() {
      return this.status;
   }

   /**
    * Zero or a negative value means no accuracy is known, and toString then leaves out the +/-
    * part; a value of 25 prints as " +/-25m".
    */
   public boolean hasAccuracy() {
      return this.accuracy > 0;
   }

   public int getAccuracy() {
      return this.accuracy;
   }

   public StreetAddress getAddress() {
      return this.address;
   }

   public com.dravizo.context.IPLocationType getLocationType() {
      return this.locationType;
   }

   public com.dravizo.context.AreaLevel getSourceInfo() {
      return this.sourceInfo;
   }

   /**
    * Rebuilt on each call from the current clock minus the elapsed time held by the construction
    * Timestamp, not from the millisecond value handed to the superclass.
    */
   public long getTime() {
      return System.currentTimeMillis() - this.status.elapsed();
   }

   public void setAltitude(double altitude) {
      if (this.frozen) {
         throw new UnsupportedOperationException("altitude can't be changed after construction");
      } else {
         super.setAltitude(altitude);
      }
   }

   public void setLatitude(double lat) {
      if (this.frozen) {
         throw new UnsupportedOperationException("latitude can't be changed after construction");
      } else {
         super.setLatitude(lat);
      }
   }

   public void setLongitude(double lon) {
      if (this.frozen) {
         throw new UnsupportedOperationException("longitude can't be changed after construction");
      } else {
         super.setLongitude(lon);
      }
   }

   public void setTime(long time) {
      if (this.frozen) {
         throw new UnsupportedOperationException("time can't be changed after construction");
      } else {
         super.setTime(time);
      }
   }

   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(super.toString());
      sb.append(this.hasAccuracy() ? " +/-" + this.getAccuracy() + "m" : "");
      sb.append(" age=").append(this.getStatus().elapsed()).append("ms");
      sb.append(" type=").append(this.getLocationType());
      // Without an address a single space is appended; with one, the address goes on a new line.
      sb.append(this.address != null ? "\n" + this.address : " ");
      return sb.toString();
   }
}
