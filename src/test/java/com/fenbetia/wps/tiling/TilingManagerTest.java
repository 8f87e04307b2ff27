package com.fenbetia.wps.tiling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.http.Transport;
import com.fenbetia.spi.wifi.AccessPointRecord;
import com.fenbetia.spi.wifi.MacAddress;
import com.fenbetia.wps.WPSAuthentication;
import com.fenbetia.wps.LocationFix;
import com.fenbetia.wps.WPSContinuation;
import com.fenbetia.wps.cache.HitCollection;
import com.fenbetia.wps.fixes.LocationSet;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.location.KnownNetworks;
import standin.location.TileWriter;

@RunWith(RobolectricTestRunner.class)
public class TilingManagerTest {
    private static final String REALM = "tiles.example";
    private static final long AP = 0x001122334455L;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Answers a TilingRQ with one AP tile and serves that tile's file. */
    private void startServer(final byte[] tile, final List<String> requests) throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/tiling", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + body.toString("UTF-8"));
            }
            byte[] answer = "GET".equals(exchange.getRequestMethod()) ? tile
                    : ("<TilingRS><tile id=\"87\" version=\"3\" size=\"" + tile.length
                            + "\"><url>/tile/87_3</url></tile></TilingRS>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        Transport.setServerUrl("http://localhost:" + server.getAddress().getPort());
    }

    @Test
    public void tilingRequestDownloadsAndStoresTheReturnedTile() throws Exception {
        byte[] tile = TileWriter.build(Arrays.asList(KnownNetworks.parse("ap 001122334455 42.36 -71.06")), REALM);
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        startServer(tile, requests);
        File dir = tmp.newFolder("tiles");
        final CountDownLatch done = new CountDownLatch(1);
        final List<String> progress = Collections.synchronizedList(new ArrayList<>());
        TilingManager manager = new TilingManager(new ContextHolder(RuntimeEnvironment.getApplication()),
                new WPSAuthentication("key", "user", REALM),
                new TilingOptions(dir.getPath(), 1 << 20, 1 << 20, (got, total) -> {
                    progress.add(got + "/" + total);
                    if (got == total) {
                        done.countDown();
                    }
                    return WPSContinuation.WPS_CONTINUE;
                }),
                new SnapshotManager());

        LocationSet scan = new LocationSet(Arrays.asList(new AccessPointRecord(
                new MacAddress(String.format("%012X", AP)), 6, 0L, Timestamp.obtain(), "ap")),
                new ArrayList(), (LocationFix) null, null);
        manager.addScan(scan, new HitCollection(), new ArrayList(), false, true, false, false);
        manager.onNetworkStart();  // the network session's host reports the network as up
        assertTrue(done.await(20, TimeUnit.SECONDS));

        assertEquals(Arrays.asList("0/1", "1/1"), progress);
        assertTrue(requests.get(0), requests.get(0).startsWith("POST /tiling ") && requests.get(0).contains("TilingRQ"));
        assertEquals("GET /tiling/tile/87_3 ", requests.get(1));
        assertArrayEquals(tile, Files.readAllBytes(new File(dir, "87_3.dat").toPath()));

        // the stored tile now answers for the scan, so the next scan needs no request
        HitCollection hits = new HitCollection();
        manager.addScan(scan, hits, new ArrayList(), false, true, false, false);
        assertEquals(1, hits.size());
        assertEquals(2, requests.size());
    }
}
