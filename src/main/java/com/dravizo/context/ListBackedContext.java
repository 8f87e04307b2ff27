/*
 * FenceInfo that also carries a list of access point records. It takes its timestamp from the
 * list's smallest element, and it compares and hashes only by the FenceInfo fields it copies, so
 * the list never affects equality.
 */
package com.dravizo.context;

import com.fenbetia.spi.Timed;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.wifi.AccessPointRecord;
import com.fenbetia.util.CollectionUtils;

import java.util.List;

public class ListBackedContext extends FenceInfo implements Timed {
   final List contexts;

   ListBackedContext(FenceInfo fence, List contexts) {
      super(fence.id, fence.wkt, fence.aps);
      this.contexts = contexts;
   }

   public Timestamp getTimestamp() {
      // Each element must be an AccessPointRecord, or this cast throws ClassCastException.
      AccessPointRecord ap = (AccessPointRecord)CollectionUtils.minElement(this.contexts);
      return ap.getTimestamp();
   }

   public boolean equals(Object object) {
      return super.equals(object);
   }

   public int hashCode() {
      return super.hashCode();
   }
}
