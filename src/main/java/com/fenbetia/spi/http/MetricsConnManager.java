package com.fenbetia.spi.http;

import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.EventBuilder;

import java.util.concurrent.TimeUnit;

import org.apache.http.HttpConnectionMetrics;
import org.apache.http.HttpHost;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class MetricsConnManager extends ThreadSafeClientConnManager {

  /**
   * Constructs a new (thread safe) client connection manager
   *
   * @param params  the parameters for this manager
   * @param schreg  the scheme registry
   */
  public MetricsConnManager(HttpParams params,
                            SchemeRegistry schreg) {
    super(params, schreg);
  }

  /**
   * The class-wide lock makes Diagnostics.log calls from here run one at a time across releasing
   * threads.
   */
  private static synchronized void logMetrics(HttpHost target, HttpConnectionMetrics conn) {
    // getPort is -1 when no port is given, which yields "host" rather than "host:443".
    final int port = target.getPort();
    Diagnostics.log(EventBuilder.eventOf("networkTransaction",
                                         EventBuilder.field("host",
                                                            target.getHostName()
                                                              + (port > 0 ? ":" + port : "")),
                                         EventBuilder.field("numRequests", conn.getRequestCount()),
                                         EventBuilder.field("numResponses",
                                                            conn.getResponseCount()),
                                         EventBuilder.field("bytesSent", conn.getSentBytesCount()),
                                         EventBuilder.field("bytesReceived",
                                                            conn.getReceivedBytesCount())));
  }

  private static void logConnection(ManagedClientConnection conn) {
    // A null connection, route, target or metrics object is skipped silently.
    if (conn == null) {
      return;
    }

    try {
      final HttpRoute route = conn.getRoute();
      if (route == null) {
        return;
      }

      final HttpHost target = route.getTargetHost();
      final HttpConnectionMetrics metrics = conn.getMetrics();
      if (target == null || metrics == null) {
        return;
      }

      logMetrics(target, metrics);
      // Counters are reset so the next release of this pooled connection reports only its new
      // traffic.
      metrics.reset();
    } catch (IllegalStateException ex) {
      // the connection's state does not allow reading its route or metrics; skip this report
    }
  }

  /**
   * Reports the connection's metrics to diagnostics, when enabled, and then
   * releases the connection for use by others.
   *
   * @param conn the released connection
   * @param validDuration     the duration of time this connection is valid for reuse,
   *                          {@code 0} or negative for no limit
   * @param timeUnit          the unit for {@code validDuration},
   *                          {@code null} for milliseconds
   */
  @Override
  public void releaseConnection(ManagedClientConnection conn,
                                long validDuration,
                                TimeUnit timeUnit) {
    // Metrics are read before super releases the connection, because after that another thread may
    // take it from the pool.
    if (Diagnostics.isEnabled()) {
      logConnection(conn);
    }

    super.releaseConnection(conn, validDuration, timeUnit);
  }
}
