/*
 * Builds a ContextRequest for one fence from its key, its info and a filter config.
 */
package com.dravizo.context;

interface ContextRequestFactory {
    ContextRequest createRequest(FenceKey fence, FenceInfo fenceInfo, FilterConfig config);
}
