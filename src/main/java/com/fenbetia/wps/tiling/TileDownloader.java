/*
 * Downloads one tile's data over HTTP on a worker thread and reports the outcome to a
 * TilingCallback. run resolves a base URL and requests the tile's op. On status 200 it calls
 * onTileData with the caller's index; otherwise it calls onFailure. doWork aborts the in-flight
 * transport request.
 */
package com.fenbetia.wps.tiling;

import com.fenbetia.spi.http.ResponseBase;
import com.fenbetia.spi.http.Transport;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.wps.ServiceTask;
import com.fenbetia.wps.WpsConfig;

import java.io.IOException;

final class TileDownloader implements ServiceTask {
    private final Logger LOG = Logger.getLogger(TileDownloader.class);

    private final Tile tile;
    private final TilingCallback callback;
    private final Transport httpClient;
    private final int index;

    /**
     * Creates a task that downloads a tile.
     *
     * @param tile the tile to download
     * @param callback the callback to use
     * @param index the index passed back with the tile data
     */
    TileDownloader(final Tile tile, final TilingCallback callback, final int index) {
        this.tile = tile;
        this.callback = callback;
        this.httpClient = Transport.getInstance();
        this.index = index;
    }

    /**
     * Precedence: the config's ignore flag yields null, then the configured base URL, then the
     * tile's own base URL. A null result makes run call getFromServer instead of get.
     */
    private String resolveBaseUrl() {
        if (WpsConfig.isTilingBaseUrlIgnored()) {
            LOG.debug("ignoring tiling base-url");

            return null;
        } else {
            final String baseUrl = WpsConfig.getTilingBaseUrl();

            if (baseUrl != null) {
                LOG.debug("using tiling base-url: %s", baseUrl);

                return baseUrl;
            } else if (tile.hasBaseUrl()) {
                return tile.getBaseUrl();
            } else {
                return null;
            }
        }
    }

    @Override
    public void doWork() {
        httpClient.abort();
    }

    @Override
    public void run() {
        // getOp throws for file-backed tiles; that exception is caught below and reported as
        // onFailure(-1, ...).
        ResponseBase httpResponse = null;

        try {
            final String baseUrl = resolveBaseUrl();

            if (baseUrl != null) {
                httpResponse = httpClient.get(baseUrl, tile.getOp());
            } else {
                httpResponse = httpClient.getFromServer(tile.getOp());
            }

            // Thread.interrupted also clears the interrupt flag. An interrupt seen after the
            // request returns is reported as an abort even if the response itself succeeded.
            if (Thread.interrupted()) {
                callback.onFailure(-1, "aborted");
            } else if (httpResponse.getStatusCode() == 200) {
                callback.onTileData(tile, httpResponse.getStream(), httpResponse.getContentLength(), index);
            } else {
                callback.onFailure(httpResponse.getStatusCode(), "");
            }
        } catch (final Exception e) {
            callback.onFailure(-1, "exception occurred: " + e.toString());
        } finally {
            // Runs after whichever callback ran has returned; a failure while closing is only
            // logged and never reaches the callback.
            if (httpResponse != null) {
                try {
                    httpResponse.close();
                } catch (final IOException ex) {
                    LOG.info("exception while closing response", ex);
                }
            }
        }
    }
}
