package standin.location;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the location server that the engine (com.fenbetia.wps) talks XML to over HTTPS:
 * POST .../registration, .../location, .../location-with-score and .../tiling, and GET of the tiles
 * that .../tiling lists. Every answer is computed from the request and a table of known access
 * points and cells (KnownNetworks, default stubs/standin/location/known-networks.txt). Plain JDK
 * only, so it runs inside a Robolectric test and as a JVM process (main).
 *
 * <p>TLS: the key store for "localhost" and a trust store holding its certificate are made with
 * keytool once per JVM in the folder named by the system property standin.tls.dir (reused when
 * already there; a temporary folder when the property is unset). A client JVM trusts the server after
 * {@link #trustLocalhost()} (or the javax.net.ssl.trustStore* properties set to {@link #trustStore()},
 * password {@link #PASSWORD}, type PKCS12) before its first TLS use. Under Robolectric call
 * {@link #start} inside each test (@Before), since its TLS provider is installed per test.
 */
public final class LocationServer {
    public static final String PASSWORD = "changeit";
    public static final File DEFAULT_TABLE = new File("stubs/standin/location/known-networks.txt");
    /** Position error (m) a located access point adds. */
    private static final double AP_RANGE = 25;

    private final KnownNetworks table;
    private HttpsServer server;
    private volatile long delayMillis;

    public LocationServer(File table) throws IOException {
        this.table = new KnownNetworks(table);
    }

    public LocationServer() throws IOException {
        this(DEFAULT_TABLE);
    }

    /** Listens on 127.0.0.1 at the port (0 = any free one); returns the port. */
    public synchronized int start(int port) throws Exception {
        server = listen(port, this::handle, "standin-location");
        return getPort();
    }

    /**
     * An HTTPS server for "localhost" (the certificate below) on 127.0.0.1 at the port (0 = any free
     * one), started, answering on daemon threads.
     */
    public static HttpsServer listen(int port, HttpHandler handler, String threadName) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(certificates(), "server.p12"))) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, threadName);
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            ((ExecutorService) server.getExecutor()).shutdownNow();
            server = null;
        }
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    /** The URL to give the engine (Transport.setServerUrl / "LocationServerUrl"). */
    public String getUrl() {
        return "https://localhost:" + getPort() + "/wps2";
    }

    /** Holds every answer back this long (to let a client abort a request in flight). */
    public void setDelay(long millis) {
        delayMillis = millis;
    }

    /** The PKCS12 trust store (password {@link #PASSWORD}) holding the server's certificate. */
    public static File trustStore() throws IOException {
        return new File(certificates(), "trust.p12");
    }

    /** Makes this JVM's default TLS context trust the server; call before the first TLS use. */
    public static File trustLocalhost() throws IOException {
        File trust = trustStore();
        System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return trust;
    }

    private static synchronized File certificates() throws IOException {
        // kept in a system property, so that every class loader of the JVM (Robolectric's too) shares one certificate
        String dirName = System.getProperty("standin.tls.dir");
        if (dirName == null) {
            dirName = Files.createTempDirectory("standin-tls").toString();
            System.setProperty("standin.tls.dir", dirName);
        }
        File dir = new File(dirName);
        if (!new File(dir, "trust.p12").exists()) {
            dir.mkdirs();
            keytool(dir, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "365", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-keystore", "server.p12", "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool(dir, "-exportcert", "-alias", "localhost", "-keystore", "server.p12", "-storepass", PASSWORD,
                    "-file", "server.cer");
            keytool(dir, "-importcert", "-noprompt", "-alias", "localhost", "-file", "server.cer",
                    "-keystore", "trust.p12", "-storetype", "PKCS12", "-storepass", PASSWORD);
        }
        return dir;
    }

    private static void keytool(File dir, String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/keytool");
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) throw new IOException(cmd + ": " + out);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (delayMillis > 0) Thread.sleep(delayMillis);
            String path = ex.getRequestURI().getPath();
            int tiles = path.indexOf("/tiling/tiles/");
            if (ex.getRequestMethod().equals("GET") && tiles >= 0) {
                String[] p = path.substring(tiles + "/tiling/tiles/".length()).split("/");
                String q = ex.getRequestURI().getRawQuery();
                String realm = q != null && q.startsWith("realm=")
                        ? URLDecoder.decode(q.substring(6), "UTF-8") : null;
                List<KnownNetworks.Net> nets = p.length == 2 && realm != null ? tile(p[0], p[1]) : null;
                if (nets == null || nets.isEmpty()) {
                    send(ex, 404, null, null);
                } else {
                    send(ex, 200, "application/octet-stream", TileWriter.build(nets, realm));
                }
                return;
            }
            if (!ex.getRequestMethod().equals("POST")) {
                send(ex, 405, null, null);
                return;
            }
            Element rq;
            try {
                rq = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(body(ex))).getDocumentElement();
            } catch (Exception e) {
                send(ex, 400, null, null);
                return;
            }
            String answer;
            if (path.endsWith("/registration")) {
                answer = register(rq);
            } else if (path.endsWith("/location") || path.endsWith("/location-with-score")) {
                answer = realmOf(rq) == null ? null
                        : locate(rq, path.endsWith("-with-score"), ex.getRemoteAddress().getAddress().getHostAddress());
            } else if (path.endsWith("/tiling")) {
                String realm = realmOf(rq);
                answer = realm == null ? null : tiling(rq, realm);
            } else {
                send(ex, 404, null, null);
                return;
            }
            if (answer == null) {
                send(ex, 401, null, null);
            } else {
                send(ex, 200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + answer)
                        .getBytes(StandardCharsets.UTF_8));
            }
        } catch (InterruptedException e) {
            ex.close();
        } catch (RuntimeException e) {
            send(ex, 500, null, null);
        }
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
        if ("gzip".equalsIgnoreCase(enc)) in = new GZIPInputStream(in);
        if ("deflate".equalsIgnoreCase(enc)) in = new InflaterInputStream(in, new Inflater(true));
        return in.readAllBytes();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    // ---- credentials ----

    /** The realm inside an API key (URL-safe Base64 of deflated "1\t...\trealm"), or null if it is none. */
    static String keyRealm(String key) {
        if (key == null || key.isEmpty()) return null;
        try {
            String b64 = key.replace('-', '+').replace('_', '/') + "====".substring(0, (4 - key.length() % 4) % 4);
            byte[] text = new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(b64)))
                    .readNBytes(512);
            String[] f = new String(text, StandardCharsets.UTF_8).split("\t");
            return f.length == 3 && f[0].equals("1") && !f[2].isEmpty() ? f[2] : null;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /** The realm of the request's credentials (a 2.2 key, or a 2.0 username and realm), or null. */
    private static String realmOf(Element rq) {
        Element auth = child(rq, "authentication");
        Element key = auth == null ? null : child(auth, "key");
        if (key != null) return keyRealm(key.getAttribute("key"));
        Element simple = auth == null ? null : child(auth, "simple");
        String username = text(simple, "username"), realm = text(simple, "realm");
        return username == null || realm == null ? null : realm;
    }

    /** Accepts the registration of the new user (the root's own simple element) when the credentials carry a valid key of its realm. */
    private String register(Element rq) {
        Element auth = child(rq, "authentication");
        Element key = auth == null ? null : child(auth, "key");
        Element simple = auth == null ? null : child(auth, "simple");
        String realm = key != null ? keyRealm(key.getAttribute("key")) : keyRealm(text(simple, "username"));
        Element user = child(rq, "simple");
        String username = text(user, "username");
        String error = realm == null ? "invalid key"
                : key == null && !realm.equals(text(simple, "realm")) ? "key is for another realm"
                : username == null || !realm.equals(text(user, "realm")) ? "invalid user" : null;
        if (error != null) return "<RegistrationRS><error>" + error + "</error></RegistrationRS>";
        return "<RegistrationRS xmlns=\"http://fenbetia.com/wps/2005\" version=\"" + version(rq) + "\"/>";
    }

    /** The protocol version of the request, echoed in the answer. */
    private static String version(Element rq) {
        return rq.getAttribute("version").replaceAll("[^0-9.]", "");
    }

    // ---- location ----

    /** A position computed from the known networks of a request. */
    private static final class Estimate {
        double lat, lon, hpe;
        int nap, ncell;
        float score;
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dy = Math.toRadians(lat2 - lat1), dx = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians(lat1));
        return 6371000 * Math.hypot(dx, dy);
    }

    /**
     * Signal-weighted mean over the posted access points found in the table (cells when none is
     * found); hpe = mean range + weighted spread around the mean. Null when nothing is known.
     */
    private Estimate estimate(Element rq) {
        List<double[]> aps = new ArrayList<>(), cells = new ArrayList<>();
        NodeList apNodes = rq.getElementsByTagName("access-point");
        for (int i = 0; i < apNodes.getLength(); i++) {
            Element e = (Element) apNodes.item(i);
            KnownNetworks.Net n = table.ap(KnownNetworks.mac(text(e, "mac")));
            if (n != null) aps.add(new double[] { n.lat, n.lon, weight(number(e, "signal-strength", -90), n.signal), AP_RANGE });
        }
        int postedCells = 0;
        for (String kind : new String[] { "gsm", "umts", "lte" }) {
            NodeList nodes = rq.getElementsByTagName(kind + "-tower");
            postedCells += nodes.getLength();
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                KnownNetworks.Net n = table.cell(kind, number(e, "mcc", -1), number(e, "mnc", -1),
                        number(e, kind.equals("lte") ? "tac" : "lac", 0), number(e, kind.equals("lte") ? "eucid" : "ci", -1));
                if (n != null) cells.add(new double[] { n.lat, n.lon, weight(number(e, "rssi", -100), 0), n.signal });
            }
        }
        List<double[]> used = aps.isEmpty() ? cells : aps;
        if (used.isEmpty()) return null;
        Estimate est = new Estimate();
        double sum = 0, range = 0, spread = 0;
        for (double[] p : used) {
            sum += p[2];
            est.lat += p[2] * p[0];
            est.lon += p[2] * p[1];
            range += p[2] * p[3];
        }
        est.lat /= sum;
        est.lon /= sum;
        for (double[] p : used) spread += p[2] * Math.pow(distance(est.lat, est.lon, p[0], p[1]), 2);
        est.hpe = range / sum + Math.sqrt(spread / sum);
        est.nap = aps.size();
        est.ncell = cells.size();
        est.score = used.size() / (float) (used == aps ? apNodes.getLength() : postedCells);
        return est;
    }

    /** Received strength relative to the reference, as a linear amplitude ratio. */
    private static double weight(int dbm, int reference) {
        return Math.pow(10, (Math.max(-150, Math.min(0, dbm)) - reference) / 20.0);
    }

    private String locate(Element rq, boolean withScore, String ip) {
        String root = withScore ? "LocationWithScoreRS" : "LocationRS";
        Estimate est = estimate(rq);
        if (est == null) return "<" + root + "><error>location cannot be determined</error></" + root + ">";
        return String.format(Locale.ROOT, "<%s xmlns=\"http://fenbetia.com/wps/2005\" version=\"%s\"%s>"
                + "<location nap=\"%d\" ncell=\"%d\"%s><latitude>%.7f</latitude><longitude>%.7f</longitude>"
                + "<hpe>%d</hpe></location></%s>", root, version(rq),
                withScore ? " timestamp=\"" + System.currentTimeMillis() + "\" ip=\"" + ip + "\"" : "",
                est.nap, est.ncell, withScore ? String.format(Locale.ROOT, " score=\"%.3f\"", est.score) : "",
                est.lat, est.lon, Math.round(est.hpe), root);
    }

    // ---- tiling ----

    /** The known networks of a kind in the tile with the id (level = id length - 4). */
    private List<KnownNetworks.Net> tile(String kind, String id) {
        List<KnownNetworks.Net> nets = new ArrayList<>();
        for (KnownNetworks.Net n : table.all) {
            if (n.kind.equals(kind) && id.length() >= 4 && TileWriter.tileId(n.lat, n.lon, id.length() - 4).equals(id)) nets.add(n);
        }
        return nets;
    }

    /**
     * Lists, for each requested type, the tiles holding known networks within neighbor-depth tiles
     * of the position computed from the request (or its first GPS fix), nearest first: Wi-Fi tiles
     * at tile-level (default 2), cell tiles at level 0.
     */
    private String tiling(Element rq, String realm) throws IOException {
        Estimate est = estimate(rq);
        double lat, lon;
        if (est != null) {
            lat = est.lat;
            lon = est.lon;
        } else {
            Node gps = rq.getElementsByTagName("gps-location").item(0);
            if (gps == null) return "<TilingRS/>";
            lat = Double.parseDouble(text((Element) gps, "latitude"));
            lon = Double.parseDouble(text((Element) gps, "longitude"));
        }
        int depth = number(rq, "neighbor-depth", 1);
        StringBuilder sb = new StringBuilder("<TilingRS xmlns=\"http://fenbetia.com/wps/2005\">");
        for (String kind : new String[] { "ap", "gsm", "umts", "lte" }) {
            if (!rq.getAttribute("include-" + kind).equals("true")) continue;
            int level = kind.equals("ap") ? Math.max(0, Math.min(12, number(rq, "tile-level", 2))) : 0;
            int[] at = TileWriter.grid(lat, lon, level);
            Map<String, Integer> near = new TreeMap<>();
            for (KnownNetworks.Net n : table.all) {
                int[] g = TileWriter.grid(n.lat, n.lon, level);
                int d = Math.max(Math.abs(g[0] - at[0]), Math.abs(g[1] - at[1]));
                if (n.kind.equals(kind) && d <= depth) near.put(TileWriter.tileId(n.lat, n.lon, level), d);
            }
            List<String> ids = new ArrayList<>(near.keySet());
            ids.sort(Comparator.comparing(near::get));
            String element = kind.equals("ap") ? "tile" : kind + "-tile";
            for (String id : ids) {
                List<KnownNetworks.Net> nets = tile(kind, id);
                StringBuilder lines = new StringBuilder();
                for (KnownNetworks.Net n : nets) lines.append(n.line).append('\n');
                sb.append(String.format(Locale.ROOT, "<%s id=\"%s\" version=\"%d\" size=\"%d\" %s=\"%d\"><url>%s</url></%s>",
                        element, id, lines.toString().hashCode() & 0x7FFFFFFF, TileWriter.build(nets, realm).length,
                        kind.equals("ap") ? "nap" : "ncell", nets.size(),
                        "/tiles/" + kind + "/" + id + "?realm=" + URLEncoder.encode(realm, "UTF-8"),
                        element));
            }
        }
        return sb.append("</TilingRS>").toString();
    }

    // ---- XML ----

    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) return (Element) n;
        }
        return null;
    }

    /** Text of the first descendant with the name; null when absent or empty. */
    private static String text(Element parent, String name) {
        Node n = parent == null ? null : parent.getElementsByTagName(name).item(0);
        String t = n == null ? null : n.getTextContent().trim();
        return t == null || t.isEmpty() ? null : t;
    }

    /** An integer child text or attribute of the element, or the default. */
    private static int number(Element e, String name, int otherwise) {
        String t = e.hasAttribute(name) ? e.getAttribute(name) : text(e, name);
        try {
            return t == null ? otherwise : Integer.parseInt(t);
        } catch (NumberFormatException ex) {
            return otherwise;
        }
    }

    /** Runs the server until the process ends: [port] [table file]. Prints its URL and trust store. */
    public static void main(String[] args) throws Exception {
        LocationServer s = new LocationServer(args.length > 1 ? new File(args[1]) : DEFAULT_TABLE);
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("location server: " + s.getUrl());
        System.out.println("trust store: " + trustStore().getAbsolutePath() + " (PKCS12, password " + PASSWORD + ")");
    }
}
