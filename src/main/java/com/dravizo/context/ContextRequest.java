/*
 * Request that starts with a RequestCallback and a start timestamp, and can be cancelled.
 */
package com.dravizo.context;

import com.fenbetia.spi.Timestamp;

import org.jetbrains.annotations.NotNull;

interface ContextRequest {
   void start(@NotNull RequestCallback request, final Timestamp timestamp);

   void cancel();
}
