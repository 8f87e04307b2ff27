package com.dravizo.context;

import com.fenbetia.spi.Stopwatch;
import com.fenbetia.spi.http.LogEvents;
import com.fenbetia.spi.http.NetworkUtils;
import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

/**
 * One asynchronous POST to the accelerator server, made by RequestSender.postAsync. The request
 * runs on its own thread and ends in exactly one listener call with the body and the HTTP status,
 * or (null, -1) on an I/O error, unless it is cancelled first.
 */
class DemographicsRequest {
  private static final Logger log = Logger.getLogger(DemographicsRequest.class);

  private final HttpPost request;
  private final ResponseCallback listener;
  private volatile boolean active = true;
  private volatile boolean cancelled;

  DemographicsRequest(HttpClient client, HttpPost request, ResponseCallback listener) {
    this.request = request;
    this.listener = listener;
    if (ConfigDefaults.isHttpRsCompressionEnabled()) {
      request.setHeader("Accept-Encoding", "gzip");
    }
    Thread thread = new Thread(new ClientRunnable(this, client), "accelerator-request");
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Runs on the request's thread.
   */
  void sendRequest(HttpClient client) {
    byte[] body = null;
    int status = -1;
    Stopwatch started = Stopwatch.start();
    try {
      HttpResponse response = client.execute(request);
      status = response.getStatusLine().getStatusCode();
      HttpEntity entity = response.getEntity();
      if (entity != null) {
        Header encoding = response.getFirstHeader("Content-Encoding");
        boolean gzip = encoding != null && "gzip".equalsIgnoreCase(encoding.getValue());
        byte[] raw = readAll(entity.getContent());
        body = gzip ? readAll(new GZIPInputStream(new ByteArrayInputStream(raw))) : raw;
        if (Diagnostics.isEnabled()) {
          Diagnostics.record(LogEvents.restResponseEvent(request.getURI().toString(), "POST",
              status, NetworkUtils.headersToMap(response.getAllHeaders()), null,
              Long.valueOf(raw.length), gzip ? Long.valueOf(body.length) : null,
              gzip ? "gzip" : null, Long.valueOf(Stopwatch.start().elapsedRealtimeSince(started))));
        }
      }
    } catch (IOException e) {
      if (!cancelled) {
        log.warn("request failed", e);
      }
      body = null;
      status = -1;
    } finally {
      active = false;
    }
    if (!cancelled) {
      listener.onResult(body, status);
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    } finally {
      in.close();
    }
  }

  /**
   * True until the response or the error has been read.
   */
  boolean isActive() {
    return active;
  }

  boolean isPending() {
    return active;
  }

  /**
   * Aborts the connection; the listener is not called afterwards.
   */
  void cancel() {
    cancelled = true;
    request.abort();
  }
}
