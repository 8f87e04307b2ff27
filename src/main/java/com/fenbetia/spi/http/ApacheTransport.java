package com.fenbetia.spi.http;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.wps.WpsConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.jetbrains.annotations.Nullable;

/**
 * ApacheTransport is a simplified wrapper around DefaultHttpClient.  It allows posting and
 * getting, and marks a URL as unavailable for the time given in a Retry-After response header.
 */
final class ApacheTransport extends Transport {
  /**
   * Keyed by urlKey, so one URL has a separate entry for each intent. Each value is when that key
   * becomes available again. Shared by all instances and guarded by the class lock.
   */
  private static final Map unavailableUrls = new HashMap();
  private static final String ACCEPT_ENCODING = "Accept-Encoding";
  /**
   * One client and connection manager serve every instance, so their parameters, including the
   * User-Agent, are shared.
   */
  private static final DefaultHttpClient client;

  /**
   * Requests currently inside execute. Guarded by this instance's lock.
   */
  final List activeRequests = new ArrayList();

  static {
    /* set timeouts
     */
    final HttpParams httpParams = new BasicHttpParams();
    // Both the connect timeout and the read timeout are 30 seconds.
    HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
    HttpConnectionParams.setSoTimeout(httpParams, 30000);

    /* register scheme socket factories
     */
    SchemeRegistry schemeRegistry = new SchemeRegistry();
    schemeRegistry.register(
      new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    schemeRegistry.register(new Scheme("https", NetworkUtils.createSocketFactory(
                                         WpsConfig.isFeatureDisabled()), 443));

    /* create the client
     */
    ClientConnectionManager cm = new MetricsConnManager(httpParams, schemeRegistry);
    // MetricsConnManager reports each connection's traffic to diagnostics when the connection is
    // released.
    client = new DefaultHttpClient(cm, httpParams);
  }

  /**
   * Apply jitter to a delay
   *
   * @param delay delay in seconds
   * @return delay in milliseconds, capped and with a random jitter added.
   */
  private static long jitteredDelay(long delay) {
    Random r = new Random(System.currentTimeMillis());
    long jitterMax = WpsConfig.getRetryAfterFudge();
    // nextFloat is in [0, 1), so jitter falls in [-jitterMax, jitterMax). Example: delay 60, a cap
    // above 60000 and jitterMax 5000 give 55000 to 65000 ms.
    long jitter = (long) ((r.nextFloat() * 2.0 - 1.0) * jitterMax);
    // The cap applies before jitter is added, so the result can exceed the upper limit by up to
    // jitterMax.
    return Math.min(delay * 1000, WpsConfig.getMaxRetryAfter()) +
      jitter;
  }

  static void logResponse(String requestType, Long responseSize, Long originalSize,
                          long elapsed) {
    log.debug(NetworkUtils.formatTiming(requestType, responseSize != null ? responseSize : 0,
                                        originalSize != null ? originalSize : 0, elapsed));
  }

  /**
   * Executes a basic request.
   *
   * @param req     the request to execute
   * @param intent  the intent of the request
   * @return the response to the request
   */
  private ResponseBase execute(HttpUriRequest req, @Nullable final HttpEntity entity,
                               @Nullable Long originalSize, @Nullable String encoding,
                               @Nullable final String intent) throws IOException {
    final String url;
    final String method;
    // The request is tracked before anything can throw and untracked in finally, so abort only
    // sees requests still in flight.
    trackRequest(req);
    try {
      if (WpsConfig.isHttpRsCompressionEnabled()) {
        // request gzip content encoding, but manually decode it so we can track statistics on
        // how well the content is compressed
        req.addHeader(ACCEPT_ENCODING, "gzip, deflate");
      }

      final Timestamp stopwatch = Timestamp.obtain();
      final HttpResponse res = client.execute(req);
      url = req.getURI().toString();
      method = req.getMethod();
      // Request body size as sent, which is the compressed size when send gzipped it. It is 0 for
      // a GET.
      final Long contentLength = entity != null ? entity.getContentLength() : 0;

      if (Diagnostics.isEnabled()) {
        Diagnostics.log(LogEvents.restRequestEvent(url, method,
                                                   NetworkUtils.headersToMap(req.getAllHeaders()),
                                                   intent, contentLength, originalSize, encoding));
      }

      return new ApacheResponse(res, url, method, intent, stopwatch);
    } catch (IOException e) {
      // An aborted request surfaces as some IOException from the client. It is rethrown as
      // AbortedException so callers can tell the two apart.
      if (req.isAborted()) {
        throw new AbortedException("request was aborted");
      }

      throw e;
    } finally {
      untrackRequest(req);
    }
  }

  /**
   * Sets the User-Agent used when making HTTP requests.
   *
   * @param frameworkName a String to identify your framework and version
   */
  public static void setUserAgent2(String frameworkName) {
    // Changes the shared client, so it affects requests from every instance.
    HttpProtocolParams.setUserAgent(client.getParams(), frameworkName);
  }

  private static synchronized void markUnavailable(final String url, final String intent,
                                                   Timestamp when, long millis) {
    if (log.isWarnEnabled()) {
      log.warn("[%s] marked unavailable for %ds", urlKey(url, intent), millis / 1000);
    }

    // Stores the time the key becomes available again. isAvailable removes the entry once that
    // time has passed.
    unavailableUrls.put(urlKey(url, intent), Timestamp.offsetFrom(-millis, when));
  }

  private synchronized void trackRequest(HttpUriRequest req) {
    activeRequests.add(req);
  }

  private static synchronized boolean isAvailable(final String url, final String intent,
                                                   Timestamp now) {
    Timestamp availableAt = (Timestamp) unavailableUrls.get(urlKey(url, intent));

    if (availableAt == null) {
      if (log.isDebugEnabled()) {
        log.debug("[%s] is available", urlKey(url, intent));
      }

      return true;
    }

    long delay = availableAt.millisSince(now);

    // Expired entries are removed lazily, on the first check after they lapse.
    if (delay <= 0) {
      if (log.isDebugEnabled()) {
        log.debug("[%s] became available", urlKey(url, intent));
      }

      unavailableUrls.remove(urlKey(url, intent));
      return true;
    } else {
      if (log.isDebugEnabled()) {
        log.debug("[%s] is unavailable for another %ds", urlKey(url, intent), delay / 1000);
      }

      return false;
    }
  }

  private static Header[] toHeaders(Map headerMap) {
    Header[] headers = new Header[headerMap.size()];
    int i = 0;
    // An empty map gives an empty array. Keys and values must be Strings.
    for (Iterator iter = headerMap.keySet().iterator(); iter.hasNext(); ++i) {
      String key = (String)iter.next();
      headers[i] = new BasicHeader(key, (String)headerMap.get(key));
    }

    return headers;
  }

  private synchronized void untrackRequest(HttpUriRequest req) {
    activeRequests.remove(req);
  }

  private static String urlKey(String url, String intent) {
    return (intent != null && intent.length() > 0) ? String.format("%s(%s)", url, intent) : url;
  }

  /**
   * Executes a POST of the given data to the specified URL, gzip-compressing the data when
   * enabled. A Retry-After in the response marks the URL as unavailable for that time.
   *
   * @param url the URL to post to
   * @param intent the intent of the request
   * @param headers the headers to add to the request
   * @param data the data to post
   * @return the response to the request
   */
  @Override
  public ResponseBase send(String url, String intent, Map headers, byte[] data)
      throws IOException {
    // Thread.interrupted clears the flag, so this exception consumes the pending interrupt.
    if (Thread.interrupted()) {
      throw new AbortedException("had pending interrupt");
    }

    ResponseBase ret;
    // Fails without any network traffic while a Retry-After from an earlier response is in effect.
    if (!isAvailable(url, intent, Timestamp.obtain())) {
      throw new IOException("url is not available: " + url);
    }

    HttpPost post = new HttpPost(url);
    ByteArrayEntity entity;
    Long originalSize = null;
    String encoding = null;
    // Bodies shorter than minGzipSize are sent uncompressed.
    if (WpsConfig.isHttpRqCompressionEnabled() && data.length >= WpsConfig.getMinHttpRqSizeToCompress()) {
      ByteArrayOutputStream compressed = new ByteArrayOutputStream();
      GZIPOutputStream gzipout = new GZIPOutputStream(compressed);
      gzipout.write(data);
      // close must come before toByteArray, because it writes the remaining compressed data and
      // the gzip trailer.
      gzipout.close();

      originalSize = (long)data.length;
      if (log.isDebugEnabled()) {
        log.debug("[%s] post: %dB/%dB (gzip)", url, data.length, compressed.size());
      }

      entity = new ByteArrayEntity(compressed.toByteArray());
      post.setHeader("Content-Encoding", "gzip");
      encoding = "gzip";
    } else {
      if (log.isDebugEnabled()) {
        log.debug("[%s] post: %dB", url, data.length);
      }

      entity = new ByteArrayEntity(data);
    }

    post.setEntity(entity);
    // Applied after Content-Encoding, so a header of the same name in the map replaces it.
    for (Header header : toHeaders(headers)) {
      post.setHeader(header);
    }

    ret = execute(post, entity, originalSize, encoding, intent);

    // ApacheResponse stores the Retry-After seconds in contentLength. The value is 0 when the
    // header is absent or unparsable.
    long delay = ret.getRetryAfter();

    if (delay > 0) {
      if (log.isWarnEnabled()) {
        log.warn("[%s] received Retry-After: %ds", urlKey(url, intent), delay);
      }

      // The response is still returned. Only later sends to this URL and intent are refused.
      markUnavailable(url, intent, Timestamp.obtain(), jitteredDelay(delay));
    }

    return ret;
  }

  /**
   * Aborts any requests in progress
   */
  @Override
  public synchronized void abort() {
    if (activeRequests.isEmpty()) {
      return;
    }

    // Holding this lock while joining keeps trackRequest and untrackRequest from changing the list
    // while the helper thread iterates it. Requests that finish meanwhile wait in untrackRequest
    // until abort returns.
    Thread t = new Thread() {
        public void run() {
          for (Iterator iter = activeRequests.iterator(); iter.hasNext(); ) {
            ((HttpUriRequest)iter.next()).abort();
          }
        }
      };

    t.start();
    try {
      t.join();
    } catch (InterruptedException ex) {
      // join clears the interrupt status when it throws, and abort then returns without waiting
      // for the helper thread.
      log.error("abort thread interrupted: " + ex.getMessage());
    }
  }

  @Override
  protected Transport newInstance() {
    // A fresh transport with no tracked requests. Nothing is copied from this one.
    return new ApacheTransport();
  }

  /**
   * Executes a GET to the specified URL.
   *
   * @param url the URL to get
   * @return the response to the request
   */
  @Override
  public ResponseBase doGet(String url) throws IOException {
    if (Thread.interrupted()) {
      throw new AbortedException("had pending interrupt");
    }

    // GETs carry no intent and skip the Retry-After availability check.
    return execute(new HttpGet(url), null, null, null, null);
  }

  @Override
  protected Object clone() {
    return newInstance();
  }
}
