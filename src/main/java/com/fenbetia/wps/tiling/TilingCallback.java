/*
 * Receives results from the tiling request task and the tile downloader: max request size reports,
 * errors, tiling result lists, tile data streams with the caller's index, and download failures.
 */
package com.fenbetia.wps.tiling;

import java.io.InputStream;
import java.util.List;

/**
 * Receives the results of tiling requests and tile downloads.
 */
public interface TilingCallback {
    void onMaxRqSizeMissing();
    void onMaxRqSize(final int maxRequestSize);
    void onError(final int status, final String errorMsg);
    void onTileData(final Tile tile, final InputStream tileData, final long contentLength, final int requestId);
    void onTilingResult(final List apTiles, final List userApTiles, boolean isApDelta, final List cellTiles);
    void onFailure(final int status, final String error);
}
