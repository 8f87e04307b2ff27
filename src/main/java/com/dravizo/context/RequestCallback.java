/*
 * Receives a timestamp through onResult; it is the callback type passed to ContextRequest.start.
 */
package com.dravizo.context;

import com.fenbetia.spi.Timestamp;

public interface RequestCallback {
   void onResult(final Timestamp timestamp);
}
