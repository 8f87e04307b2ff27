/*
 * Sends request bodies as HTTP POSTs through one shared Apache client built once in the static
 * initializer. postAsync composes the URL from the scheme, the configured server and the path, and
 * lets prepareEntity attach the body, gzip-compressed when compression is enabled and the body is
 * large enough. It then sets the headers and wraps client, request and callback in a
 * DemographicsRequest. When the body cannot be prepared, the callback receives null and -1 at once
 * and no request is returned.
 */
package com.dravizo.context;

import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.http.LogEvents;
import com.fenbetia.spi.http.MetricsConnManager;
import com.fenbetia.spi.http.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Makes post requests to accelerator service.
 */
class RequestSender {
    private static final Logger log = Logger.getLogger(RequestSender.class);

    private static final DefaultHttpClient client;
    static {
        BasicHttpParams params = new BasicHttpParams();
        // Both the connect timeout and the socket read timeout are 30 seconds.
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        // https uses a socket factory chosen by legacy mode; http uses the plain factory on port
        // 80.
        registry.register(new Scheme("https",
                NetworkUtils.createSocketFactory(ConfigDefaults.isLegacyMode()), 443));

        MetricsConnManager manager = new MetricsConnManager(params, registry);

        client = new DefaultHttpClient(manager, params);
    }

    public DemographicsRequest postAsync(byte[] data, String path, boolean tls, String contentType,
                                         ResponseCallback listener) {

        // Checked up front because the failure path below calls the listener directly.
        if(listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }

        StringBuilder url = new StringBuilder();
        url.append(tls ? "https://" : "http://");
        url.append(ConfigDefaults.getAcceleratorServerUrl());
        url.append(path);

        HttpPost request = new HttpPost(url.toString());

        // Headers are set only after the body is attached, so the header map recorded by
        // prepareEntity's diagnostics does not include them.
        if(prepareEntity(request, data)) {
            final String USER_AGENT = Config.userAgent;
            final String DRAVIZO_META = NetworkUtils.formatReport("accel", Config.accelVersion);

            request.setHeader("Content-Type", contentType);
            request.setHeader("User-Agent", USER_AGENT);
            request.setHeader("Dravizo-Meta", DRAVIZO_META);

            return new DemographicsRequest(client, request, listener);
        }

        // request body could not be prepared
        listener.onResult(null, -1);

        return null;
    }

    /**
     * Returns true once the body is attached and false only when gzip compression throws; both
     * branches read data.length, so a null array throws.
     */
    public boolean prepareEntity(HttpPost request, byte[] data) {

        final String url = request.getURI().toString();

        // Compression applies when enabled and the body reaches the minimum size: with a minimum
        // of 1024, a 3000-byte body is gzipped and a 500-byte body is sent as is.
        if (ConfigDefaults.isHttpRqCompressionEnabled() &&
                data.length >= ConfigDefaults.getMinHttpRqSizeToCompress()) {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
                gzipOutputStream.write(data);
                gzipOutputStream.close(); // Close here to force flush to byteArrayOutputStream

                log.debug("[%s] post: %dB/%dB (gzip)",
                        request.getURI(),
                        data.length, byteArrayOutputStream.size());

                if (Diagnostics.isEnabled()) {
                    // The compressed size is recorded first and the original size second.
                    Diagnostics.record(LogEvents.restRequestEvent(url, "POST",
                            NetworkUtils.headersToMap(request.getAllHeaders()),
                            null, Long.valueOf(byteArrayOutputStream.size()),
                            Long.valueOf(data.length), "gzip"));
                }

                request.setEntity(new ByteArrayEntity(byteArrayOutputStream.toByteArray()));
                // Marks the body as gzip-encoded so the receiver inflates it before reading.
                request.setHeader("Content-Encoding", "gzip");

                return true;
            } catch (IOException e) {
                // Falls through to return false, which makes postAsync report -1.
                log.warn("gzip compression failed", e);
            }
        } else {
            log.debug("[%s] post: %dB", url, data.length);

            if (Diagnostics.isEnabled()) {
                Diagnostics.record(LogEvents.restRequestEvent(url, "POST",
                        NetworkUtils.headersToMap(request.getAllHeaders()),
                        null, Long.valueOf(data.length), null, null));
            }

            request.setEntity(new ByteArrayEntity(data));

            return true;
        }

        return false;
    }

}
