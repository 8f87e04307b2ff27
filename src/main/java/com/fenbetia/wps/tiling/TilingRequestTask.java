/*
 * Sends one tiling request to the server and turns the reply into TilingCallback calls. run posts
 * an XML body built on demand from the scan, locations and options, then reports the server's
 * MaxRQSize control value. On status 200 it parses the XML and hands AP, user AP and cell tile
 * lists to onTilingResult; failures go to onError. doWork aborts the transport request so a
 * blocked post returns.
 */
package com.fenbetia.wps.tiling;

import com.fenbetia.spi.http.NetworkUtils;
import com.fenbetia.spi.http.ResponseBase;
import com.fenbetia.spi.http.Transport;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.util.XmlUtil;
import com.fenbetia.wps.ServiceTask;
import com.fenbetia.wps.WPSAuthentication;
import com.fenbetia.wps.WpsXmlBuilder;
import com.fenbetia.wps.fixes.LocationSet;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

final class TilingRequestTask implements ServiceTask {
    private final Logger LOG = Logger.getLogger(TilingRequestTask.class);

    /**
     * The tile types asked for, derived from includeAps and includeCell; this set also decides the
     * default request type name.
     */
    final Set allowedTypes;
    private final @Nullable String meta;
    private final @Nullable String requestType;
    private final boolean partialScan;
    final Callable bodyProvider;
    private final TilingCallback callback;
    private final Transport httpClient;
    private final XmlUtil xmlHelper;

    /**
     * Creates a task that sends a tiling request.
     *
     * @param scanInfo local scan information
     * @param locations locations to include in the request
     * @param callback the callback to use
     * @param partialScan this is a partial scan
     */
    TilingRequestTask(final WPSAuthentication authentication, final IndexedScanList scanInfo,
            final LocationSet locations, final TilingCallback callback, final long timeout,
            final long serviceTimeout, final boolean includeAps, final boolean includeCell,
            final boolean partial, final @Nullable Boolean immediate, final @Nullable Integer bias,
            final @Nullable Integer lfSize, final @Nullable String meta, final @Nullable String requestType,
            final boolean partialScan) {
        this.allowedTypes = typesFor(includeAps, includeCell);
        this.meta = meta;
        this.requestType = requestType;
        this.partialScan = partialScan;
        // The body is built when run calls it, on the worker thread, from the values captured
        // here.
        this.bodyProvider = new Callable() {
            @Override
            public Object call() {
                return WpsXmlBuilder.tilingRequestXml(authentication, scanInfo, locations, timeout,
                        serviceTimeout, allowedTypes, partial, immediate, bias, lfSize);
            }
        };
        this.callback = callback;
        this.httpClient = Transport.getInstance();
        this.xmlHelper = new XmlUtil();
    }

    /**
     * Reads MaxRQSize from the response control string via NetworkUtils.parseParams. A null
     * control, an absent key or a non-numeric value yields null, which run reports as
     * onMaxRqSizeMissing; a value of "512" yields 512.
     */
    private Integer parseMaxRqSize(final String encoding) {
        if (encoding == null) {
            return null;
        }

        final String value = (String) NetworkUtils.parseParams(encoding).get("MaxRQSize");

        if (value == null) {
            return null;
        }

        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("received MaxRQSize: " + value);
            }

            return Integer.parseInt(value);
        } catch (final NumberFormatException ex) {
            if (LOG.isErrorEnabled()) {
                LOG.warn("failed to parse MaxRQSize", ex);
            }

            return null;
        }
    }

    /**
     * includeAps adds AP and includeCell adds GSM, UMTS and LTE; both false gives an empty set.
     */
    private static Set typesFor(final boolean includeAps, final boolean includeCell) {
        final Set types = EnumSet.noneOf(TileType.class);

        if (includeAps) {
            types.addAll(TileType.AP_TYPES);
        }

        if (includeCell) {
            types.addAll(TileType.NON_AP_TYPES);
        }

        return types;
    }

    /**
     * Checks only the document's first child node; run passes the result as isApDelta.
     */
    private static boolean hasRootNamed(final org.w3c.dom.Document doc, final String name) {
        final Node node = doc.getFirstChild();

        return (node != null) && name.equals(node.getNodeName());
    }

    /**
     * An explicit requestType wins. Otherwise the name is "service" when any tile type is allowed,
     * so includeAps and includeCell both false give "data".
     */
    private String requestTypeName() {
        if (requestType != null) {
            return requestType;
        } else if (allowedTypes.size() > 0) {
            return "service";
        } else {
            return "data";
        }
    }

    @Override
    public void doWork() {
        httpClient.abort();
    }

    @Override
    public void run() {
        ResponseBase httpResponse = null;

        try {
            final Map params = new HashMap();
            // This header is sent on every request; Dravizo-Meta only when meta is non-empty.
            params.put("Dravizo-Scan-Type", partialScan ? "partial" : "full");

            if ((meta != null) && !meta.isEmpty()) {
                params.put("Dravizo-Meta", meta);
            }

            httpResponse = httpClient.postToServer("/tiling", requestTypeName(), params,
                    (String)bodyProvider.call());

            // Thread.interrupted clears the flag. An interrupt during the post is reported as
            // onError(-1, "aborted") without reading the response.
            if (Thread.interrupted()) {
                LOG.debug("aborted");

                callback.onError(-1, "aborted");
            } else {
                final Integer maxRqSize = parseMaxRqSize(httpResponse.getControl());

                // MaxRQSize is reported before the status check, so even a failed response
                // produces one of the two size callbacks.
                if (maxRqSize != null) {
                    callback.onMaxRqSize(maxRqSize);
                } else {
                    callback.onMaxRqSizeMissing();
                }

                if (httpResponse.getStatusCode() != 200) {
                    LOG.error("TilingRQ failed with status code " + httpResponse.getStatusCode());

                    callback.onError(httpResponse.getStatusCode(), "");
                } else {
                    final Document doc = xmlHelper.parse(httpResponse.getStream());

                    // A child element named error in the reply is reported as onError(-1, ...);
                    // the finally block still closes the response after the return.
                    if (XmlUtil.getChildText(doc.getDocumentElement(), "error") != null) {
                        LOG.error("failed to parse response");

                        callback.onError(-1, "failed to parse response");

                        return;
                    }

                    // Exceptions thrown by the callback are only logged here, so they never become
                    // an onError call from the outer catch.
                    try {
                        callback.onTilingResult(
                            WpsXmlBuilder.parseTiles(doc, TileType.AP_TYPES, false),
                            WpsXmlBuilder.parseTiles(doc, TileType.AP_TYPES, true),
                            hasRootNamed(doc, WpsXmlBuilder.tileElementName(TileType.AP, true)),
                            WpsXmlBuilder.parseTiles(doc, TileType.NON_AP_TYPES, false));
                    } catch (final Throwable ex) {
                        LOG.warn("exception occurred in onTilingRS callback", ex);
                    }
                }
            }
        } catch (final Exception e) {
            // Exceptions from building the body, posting the request or parsing the XML end here
            // with status -1.
            callback.onError(-1, "exception occurred: " + e.toString());
        } finally {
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
