package com.fenbetia.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenbetia.spi.http.ResponseBase;
import com.fenbetia.spi.http.Transport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The location server transport: XML posted to a local server, its answer read back. */
@RunWith(RobolectricTestRunner.class)
public class HttpTransportTest {
    private HttpServer server;
    private String requestPath, requestType, requestEncoding, requestBody;

    @Before public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        Transport.setServerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/wps2");
    }

    @After public void stopServer() {
        server.stop(0);
    }

    private void answer(HttpExchange ex) throws IOException {
        requestPath = ex.getRequestURI().getPath();
        requestType = ex.getRequestHeaders().getFirst("Content-Type");
        requestEncoding = ex.getRequestHeaders().getFirst("Content-Encoding");
        InputStream in = "gzip".equals(requestEncoding) ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody();
        requestBody = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        if (requestPath.endsWith("/busy")) {
            ex.getResponseHeaders().set("Retry-After", "3600"); // an hour, well above the jitter
            ex.sendResponseHeaders(503, -1);
            ex.close();
            return;
        }
        byte[] body = "<LocationRS><location nap=\"3\"/></LocationRS>".getBytes(StandardCharsets.UTF_8);
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) { gz.write(body); }
            body = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", "text/xml");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static String read(ResponseBase response) throws IOException {
        try {
            return new String(response.getStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            response.close();
        }
    }

    @Test public void postsXmlAndReadsGzippedAnswer() throws IOException {
        ResponseBase response = Transport.getInstance().post2("/location", "<LocationRQ/>");
        assertEquals(200, response.getStatusCode());
        assertEquals("<LocationRS><location nap=\"3\"/></LocationRS>", read(response));
        assertEquals("/wps2/location", requestPath);
        assertEquals("text/xml", requestType);
        assertEquals(null, requestEncoding);
        assertEquals("<LocationRQ/>", requestBody);

        // a body of at least the minimum size goes out gzipped
        StringBuilder big = new StringBuilder("<LocationRQ>");
        while (big.length() < 2000) big.append("<access-point><mac>001122334455</mac></access-point>");
        String xml = big.append("</LocationRQ>").toString();
        read(Transport.getInstance().post2("/location", xml));
        assertEquals("gzip", requestEncoding);
        assertEquals(xml, requestBody);
    }

    @Test public void retryAfterBlocksTheUrl() throws IOException {
        ResponseBase response = Transport.getInstance().post2("/busy", "<RegistrationRQ/>");
        assertEquals(503, response.getStatusCode());
        response.close();
        requestPath = null;
        try {
            Transport.getInstance().post2("/busy", "<RegistrationRQ/>");
            fail("the url should be blocked after Retry-After");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("not available"));
        }
        assertEquals(null, requestPath);
    }
}
