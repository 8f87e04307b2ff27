package com.fenbetia.spi.http;

import com.fenbetia.spi.report.EventBuilder;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.WPSReturnCode;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Contains utility functions for logging events to Diagnostics
 *
 * @see com.fenbetia.spi.report.Diagnostics#log(java.util.Map)
 */
public class LogEvents extends EventBuilder {
  /**
   * Creates a response event with just a name and a return code
   *
   * @param name event name
   * @param code return code or null for neither
   * @return event map
   */
  public static Map responseEvent(String name, @Nullable WPSReturnCode code) {
    // With four arguments this resolves to the Pair varargs overload with no extra pairs.
    return responseEvent(name, code, null, null);
  }

  /**
   * Create a response event with specified properties
   *
   * @param name event name
   * @param code return code or null for neither
   * @param responseCode response code or null for neither
   * @param responseMessage response message or null for neither
   * @param extra extra fields
   * @return event map
   */
  public static Map responseEvent(String name, @Nullable WPSReturnCode code,
                                  @Nullable Integer responseCode, @Nullable String responseMessage,
                                  Map extra) {
    return event("remoteResponse", merge(fields(field("name", name),
                                                optionalField("wpsCode", returnCodeValue(code)),
                                                optionalField("responseCode", responseCode),
                                                textField("responseMessage", responseMessage)),
                                         extra));
  }

  /**
   * Create a response event with specified properties
   *
   * @param name event name
   * @param code return code or null for neither
   * @param responseCode response code or null for neither
   * @param responseMessage response message or null for neither
   * @param extra extra fields
   * @return event map
   */
  @SafeVarargs
  public static Map responseEvent(String name, @Nullable WPSReturnCode code,
                                  @Nullable Integer responseCode, @Nullable String responseMessage,
                                  Pair... extra) {
    // Converts the pairs to a map and delegates, so both overloads build the same remoteResponse
    // event.
    return responseEvent(name, code, responseCode, responseMessage, fields(extra));
  }

  /** @return the code's number (its ordinal), or null for no code */
  private static Integer returnCodeValue(@Nullable WPSReturnCode code) {
    return code == null ? null : Integer.valueOf(code.ordinal());
  }

   /**
   * Creates a 'restResponse' event
   *
   * @param url request url
   * @param method request method
   * @param statusCode response status code
   * @param headers response headers
   * @param intent request action or null for neither
   * @param size size of encoded response message, or null for neither
   * @param sizeOriginal size of decoded response messaage, or null for neither
   * @param encoding encoding used, or null for neither
   * @param elapsed time taken to response
   * @return event map
   */
  public static Map restResponseEvent(String url, String method, int statusCode, Map headers,
                                      @Nullable String intent, @Nullable Long size,
                                      @Nullable Long sizeOriginal, @Nullable String encoding,
                                      @Nullable Long elapsed) {
    // Shares the request detail fields and adds statusCode and elapsed. ApacheResponse passes the
    // bytes on the wire as size and the decoded bytes as sizeOriginal, the latter only when a
    // Content-Encoding is present.
    return event("restResponse", withFields(restRequestDetails(url, method, headers, intent, size,
                                                               sizeOriginal, encoding),
                                            field("statusCode", statusCode),
                                            optionalField("elapsed", elapsed)));
  }

  /**
   * Creates a 'restResponse' or 'restRequest' request details map
   *
   * @param url request url
   * @param method request method
   * @param headers request headers
   * @param intent request action or null for neither
   * @param size size of encoded request message, or null for neither
   * @param sizeOriginal size of decoded request messaage, or null for neither
   * @param encoding encoding used, or null for neither
   * @return request details map
   */
  public static Map restRequestDetails(String url, String method, Map headers,
                                       @Nullable String intent, @Nullable Long size,
                                       @Nullable Long sizeOriginal, @Nullable String encoding) {
    // encodingRatio is derived from size and sizeOriginal. For requests, size is the body as sent
    // and sizeOriginal is the uncompressed length, which is set only when the body was gzipped.
    return fields(field("url", url), field("method", method), field("headers", headers),
                  optionalField("intent", intent), optionalField("size", size),
                  optionalField("sizeOriginal", sizeOriginal),
                  optionalField("encodingRatio", ratio(size, sizeOriginal)),
                  optionalField("encoding", encoding));
  }

  /**
   * Creates a request event with just a name
   *
   * @param name event name
   * @param extra extra fields
   * @return event map
   */
  public static Map requestEvent(String name, Map extra) {
    // The event type is remoteRequest, and the name is added to the extra fields.
    return event("remoteRequest", withFields(extra, field("name", name)));
  }

  /**
   * Create a request event with specified properties
   *
   * @param name event name
   * @param extra extra fields
   * @return event map
   */
  @SafeVarargs
  public static Map requestEvent(String name, Pair... extra) {
    // Converts the pairs to a map and delegates to the Map overload.
    return requestEvent(name, fields(extra));
  }

  /**
   * Creates a 'restRequest' event
   *
   * @param url request url
   * @param method request method
   * @param headers request headers
   * @param intent request action or null for neither
   * @param size size of encoded request message, or null for neither
   * @param sizeOriginal size of decoded request messaage, or null for neither
   * @param encoding encoding used, or null for neither
   * @return event map
   */
  public static Map restRequestEvent(String url, String method, Map headers,
                                     @Nullable String intent, @Nullable Long size,
                                     @Nullable Long sizeOriginal, @Nullable String encoding) {
    // Carries the same details as a restResponse event, without statusCode and elapsed.
    return event("restRequest", restRequestDetails(url, method, headers, intent, size, sizeOriginal,
                                                   encoding));
  }
}
