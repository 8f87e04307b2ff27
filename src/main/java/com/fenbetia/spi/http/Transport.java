package com.fenbetia.spi.http;

import com.fenbetia.config.Tunables;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.wps.WpsAndroid;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * An abstract interface to a client that sends requests to and gets responses
 * from the server. This class provides static accessors for the default headers,
 * the server URL and the User-Agent, and methods for making POST and GET requests.
 */
public abstract class Transport {
  /**
   * Declared before the static block, which logs through it.
   */
  protected static final Logger log = Logger.getLogger(Transport.class);
  
  private static Transport instance = null;

  private static String serverUrl = null;
  /**
   * volatile because setUserAgent writes it without the class lock.
   */
  private static volatile String userAgent = null;

  /**
   * Must stay above the static block, which adds to it. Static initializers run in textual order.
   */
  private static final Map defaultHeaders = new HashMap();

  static {
    setServerUrl("https://global.wps.example/wps2");
    // This call initializes ApacheTransport, whose shared client receives the User-Agent.
    setUserAgent("WPS API (" + WpsAndroid.abortLocationUpdates() + ")");
    addDefaultHeader("Dravizo-Meta",
                     NetworkUtils.formatReport("wpsapi", Tunables.version));
    addDefaultHeader("Dravizo-Accept", "RetryAfter; MaxRQSize");
    addDefaultHeader("Dravizo-Proto-Ver", Tunables.protocolVersion);
  }

  /**
   * Debug only. For text/ bodies it may replace res.stream, so it must run before the response is
   * handed out.
   */
  private void logResponse(String url, ResponseBase res) throws IOException {
    if (!log.isDebugEnabled()) {
      return;
    }

    log.debug("[%s] response code: %d", url, res.getStatusCode());
    InputStream stream = res.getStream();
    if (stream == null) {
      return;
    }
    final String contentType = res.getContentType();

    if (contentType == null) {
      return;
    }

    log.debug("[%s] response content type: %s", url, contentType);

    if (contentType.startsWith("text/")) {
      byte[] buf = new byte[1024];
      // A non-markable body is read fully into memory. Example: 3000 bytes grow the buffer from
      // 1024 to 2048 to 4096 and leave end at 3000.
      if (!stream.markSupported()) {
        // make the stream re-windable
        int end = 0;
        int read;
        // The buffer doubles when full, so the requested length is never 0 and the loop ends only
        // at end of stream.
        while ((read = stream.read(buf, end, buf.length - end)) > 0) {
          end += read;

          // grow the buffer, if needed
          if (buf.length == end) {
            byte[] newBuf = new byte[buf.length * 2];
            System.arraycopy(buf, 0, newBuf, 0, buf.length);
            buf = newBuf;
          }
        }

        stream = new ByteArrayInputStream(buf, 0, end);
        // Callers then read the buffered copy from its start.
        res.stream = stream; // replace the original stream
      }

      // Up to 1024 bytes are logged, then the stream is rewound so callers still see the whole
      // body.
      stream.mark(1024);
      try {
        final int n = stream.read(buf, 0, 1024);
        // n is -1 for an empty body, and max keeps the length at 0. The bytes are decoded with the
        // platform charset.
        log.debug("[%s] response content: %s", url, new String(buf, 0, Math.max(n, 0)));
      } finally {
        try {
          stream.reset();
        } catch (IOException ex) {
          // intentionally empty: reset only fails when more than 1024 bytes were read past the mark
        }
      }
    }
  }

  /**
   * Gets an instance of Transport.
   *
   * @return a Transport
   */
  public static synchronized Transport getInstance() {
    // Every call returns a new object.
    return instance == null ? new ApacheTransport() : instance.newInstance();
  }

  /**
   * Adds a default header to include in every request.
   *
   * @param headerName the name of the header
   * @param headerValue the value of the header
   */
  public static synchronized void addDefaultHeader(String headerName, String headerValue) {
    // A later value for the same name replaces the earlier one.
    defaultHeaders.put(headerName, headerValue);
  }

  /**
   * Returns the prefix of the URL of the server.
   *
   * @return the server URL
   */
  public static synchronized String getServerUrl() {
    return serverUrl;
  }

  /**
   * Sets the prefix of the URL of the server.
   *
   * @param url the server URL. There is no guarantee made regarding the
   * syntactic validity of this string
   */
  public static synchronized void setServerUrl(String url) {
    if (log.isDebugEnabled()) {
      log.debug("setting server url to: " + url);
    }

    serverUrl = url;
  }

  /**
   * Sets the User-Agent used when making HTTP requests.
   *
   * @param frameworkName a String to identify your framework and version
   */
  public static void setUserAgent(String frameworkName) {
    if (log.isDebugEnabled()) {
      log.debug("changing User-Agent to " + frameworkName);
    }

    ApacheTransport.setUserAgent2(frameworkName);
    userAgent = frameworkName;
  }

  /**
   * Returns whether the serverUrl starts with "https"
   *
   * @return true if secure
   */
  public static synchronized boolean usesHttps() {
    // Case-sensitive prefix check. A null URL gives false.
    return serverUrl != null && serverUrl.startsWith("https");
  }

  /**
   * Whether a server url has been set.
   *
   * @return true when a server url has been set.
   */
  public static synchronized boolean hasServerUrl() {
    // Null and empty both count as unset.
    return serverUrl != null && serverUrl.length() != 0;
  }

  private static synchronized Map copyDefaultHeaders() {
    // A copy, so per-request headers never reach the shared map.
    return new HashMap(defaultHeaders);
  }

  /**
   * Executes a POST to the server url. This calls {@link #postToServer(String,
   * String, java.util.Map, String)} with null arguments for the intent and headers
   * arguments.
   *
   * @param begin the beginning of the data to post. For example, <code>
   *              "loc="</code>
   * @param xml the XML to post, with any necessary arguments already escaped and
   * appended
   * @return the response to the request
   */
  public final ResponseBase post2(String begin, String xml) throws IOException {
    return postToServer(begin, null, null, xml);
  }

  /**
   * Executes a POST to the server url, including the default headers and any
   * given headers.
   *
   * @param begin the beginning of the data to post. For example, <code>
   *              "loc="</code>
   * @param intent  the intent of the request
   * @param headers a map listing the headers to be added to the request.
   * @param xml the XML to post, with any necessary arguments already escaped and
   * appended
   * @return the response to the request
   */
  public final ResponseBase postToServer(String begin, String intent, @Nullable Map headers,
                                         String xml) throws IOException {
    return postXml(getServerUrl(), begin, intent, headers, xml);
  }

  /**
   * Executes a POST of the given XML to the base URL followed by begin, including the
   * default headers and any given headers.
   *
   * @param baseUrl the base URL to POST to
   * @param begin the beginning of the data to post. For example, <code>
   *              "loc="</code>
   * @param intent  the intent of the request
   * @param headers a map listing the headers to be added to the request.
   * @param xml the XML to post, with any necessary arguments already escaped and
   * appended
   * @return the response to the request
   */
  public final ResponseBase postXml(String baseUrl, String begin, String intent,
                                    @Nullable Map headers, String xml) throws IOException {
    String url = baseUrl + begin;
    if (log.isDebugEnabled()) {
      log.debug("User-Agent: " + userAgent);
      // Logs the length in chars, but the body is sent as UTF-8 bytes, so "é" counts as 1 here and
      // is sent as 2 bytes.
      log.debug("[%s] post(%dB): %s", url, xml.length(), xml);
    }
    
    // Order matters: defaults, then Content-Type, then caller headers, so caller headers override
    // both.
    Map allHeaders = copyDefaultHeaders();
    allHeaders.put("Content-Type", "text/xml");
    if (headers != null) {
      allHeaders.putAll(headers);
    }

    final ResponseBase ret = send(url, intent, allHeaders, xml.getBytes("UTF-8"));

    logResponse(url, ret);
    return ret;
  }

  /**
   * Executes a request to the specified URL
   *
   * @param url the URL to try
   * @param data the data to send
   * @param intent  the intent of the request
   * @param headers a map listing the headers to be added to the request.
   * @return the response to the request
   */
  protected abstract ResponseBase send(String url, String intent, Map headers, byte[] data)
      throws IOException;

  /**
   * Aborts any requests in progress. By default, this throws an {@link
   * UnsupportedOperationException}.
   *
   * @throws UnsupportedOperationException
   */
  public void abort() {
    throw new UnsupportedOperationException("abort() not supported");
  }

  /**
   * Creates a copy of the reciever, meant to be used for clone().
   */
  protected abstract Transport newInstance();

  /**
   * Implementation of {@link #get}. Do not call this unless you are an implementer of
   * Transport.
   *
   * @param url the url to get
   * @return the response to the request
   */
  protected abstract ResponseBase doGet(String url) throws IOException;

  /**
   * Executes a GET to the specified URL.
   *
   * <p>You MUST close the response if you do not obtain the stream, regardless of response code.
   * </p>
   *
   * @param args the string of the arguments to send
   * @param url another URL, whose full value will be the prefix + args
   * @return the response to the request
   */
  public final ResponseBase get(String url, String args) throws IOException {
    final String fullUrl = url + args;

    if (log.isDebugEnabled()) {
      log.debug("User-Agent:" + userAgent);
      log.debug("[%s] get", fullUrl);
    }

    final ResponseBase ret = doGet(fullUrl);
    logResponse(fullUrl, ret);

    return ret;
  }

  /**
   * Executes a GET to the specified absolute path on the current server
   *
   * <p>Protocol, host and port are determined by <code>getServerUrl</code></p>
   *
   * <p>You MUST close the response if you do not obtain the stream, regardless of response code.
   * </p>
   *
   * @param args the string of the arguments to send
   * @return the response to the request
   */
  public final ResponseBase getFromServer(String args) throws IOException {
    return get(getServerUrl(), args);
  }

  /**
   * Uses {@link #newInstance} to the create a cloned instance of the receiver.
   */
  @Override
  protected Object clone() {
    // A new instance, not a copy of this one's state.
    return newInstance();
  }

}
