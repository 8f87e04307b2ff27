/*
 * Wraps an Apache HTTP response, copying its status line, control header, Retry-After delay and
 * entity details into the ResponseBase fields. The body passes through two counting streams: one
 * over the raw entity content, and one over the decoder chosen by Content-Encoding, which is given
 * onComplete. onComplete reports the declared length, raw and decoded byte counts and elapsed time
 * to Diagnostics and the debug log. With no entity it runs at once from the constructor.
 */
package com.fenbetia.spi.http;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.util.CountingInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.jetbrains.annotations.Nullable;

final class ApacheResponse extends ResponseBase {
  // Request Details
  final String url;
  final String method;
  final String intent;

  // Response Details
  String contentEncoding;
  final Header[] headers;
  final HttpEntity entity;

  // Stream Details
  final private Runnable onComplete = new Runnable() {
    public void run() {
      final Long originalSize = entity != null ? entity.getContentLength() : null;
      // Raw size counts bytes as received and response size counts bytes after decoding; with no
      // entity rawStream is null, so rawSize is null.
      final Long rawSize = bytesRead(rawStream);
      final Long responseSize = bytesRead(stream);
      final long elapsed = stopwatch.elapsed();

      if (Diagnostics.isEnabled()) {
        // The decoded size is sent only when a Content-Encoding was given, since without one both
        // counting streams see the same bytes.
        Diagnostics
          .log(LogEvents.restResponseEvent(url, method, statusCode,
                                           NetworkUtils.headersToMap(headers), intent, rawSize,
                                           contentEncoding != null ? responseSize : null,
                                           contentEncoding, elapsed));
      }

      if (Transport.log.isDebugEnabled()) {
        ApacheTransport.logResponse(url, originalSize, rawSize, elapsed);
        if (rawSize != null && responseSize != null) {
          Transport.log.debug("[%s] response size: %d/%dB (encoding: %s)", url, rawSize,
                              responseSize, contentEncoding);
        }
      }
    }
  };

  final Timestamp stopwatch;
  InputStream rawStream;

  ApacheResponse(HttpResponse res, String url, String method, String intent, Timestamp stopwatch)
      throws IOException {
    this.headers = res.getAllHeaders();
    this.statusCode = res.getStatusLine().getStatusCode();
    this.statusText = res.getStatusLine().getReasonPhrase();
    this.control = header(res, "Dravizo-Control");
    this.retryAfter = parseRetryAfter(res, 0);
    this.entity = res.getEntity();

    this.url = url;
    this.method = method;
    this.intent = intent;
    this.stopwatch = stopwatch;

    if (this.entity != null) {
      this.contentEncoding = header(res, "Content-Encoding");
      // The raw stream must be counted before it is decoded, so compressed and decompressed sizes
      // can both be reported.
      this.rawStream = countingStream((InputStream) entity.getContent(), null);
      // Needs rawStream and contentEncoding to be set first.
      this.stream = decodedStream(onComplete);
      this.contentLength = entity.getContentLength();

      Header contentType = entity.getContentType();
      if (contentType != null) {
        this.contentType = contentType.getValue();
      }
    } else {
      // Without a body no stream is read to its end, so the report is made here, with null sizes.
      onComplete.run();
    }
  }

  private static long parseRetryAfter(HttpResponse res, long defValue) {
    final String value = header(res, "Retry-After");
    if (value == null) {
      return defValue;
    }

    // An unparseable value falls back to the default of 0, which ApacheTransport.send treats as no
    // Retry-After.
    final Long parsed = NetworkUtils.parseDelaySeconds(value);
    if (parsed == null) {
      return defValue;
    }

    return parsed.longValue();
  }

  private static InputStream decodeStream(InputStream raw, String encoding) throws IOException {
    if (encoding == null || encoding.isEmpty()) {
      return raw;
    }

    if (encoding.equalsIgnoreCase("gzip")) {
      return new GZIPInputStream(raw);
    } else if (encoding.equalsIgnoreCase("deflate")) {
      // Passing true makes the Inflater expect raw deflate data with no zlib header or checksum.
      return new InflaterInputStream(raw, new Inflater(true));
    } else {
      throw new IOException("Unknown Content-Encoding: " + encoding);
    }
  }

  private static InputStream countingStream(InputStream stream, final Runnable onComplete) {
    return new CountingInputStream(stream, onComplete);
  }

  private InputStream decodedStream(final Runnable onComplete) throws IOException {
    return countingStream(decodeStream(rawStream, contentEncoding), onComplete);
  }

  private static String header(HttpResponse res, String name) {
    final Header found = res.getFirstHeader(name);

    if (found == null) {
      return null;
    }

    return found.getValue();
  }

  static Long bytesRead(@Nullable InputStream in) {
    // The cast holds because rawStream and stream are only ever set from countingStream.
    return in == null ? null : ((CountingInputStream) in).getBytesRead();
  }

  /**
   * Closes the connection. This consumes the entity and returns the
   * underlying connection back to the connection pool.
   */
  @Override
  public void close() throws IOException {
    super.close();
    if (entity != null) {
      entity.consumeContent();
    }
  }
}
