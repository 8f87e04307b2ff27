/*
 * Looks up a score and a flag for a fence key; both are boxed, so either may be null.
 */
package com.dravizo.context;

interface ValueProvider {
   Double getScore(FenceKey fenceId);

   Boolean getFlag(FenceKey fenceId);
}
