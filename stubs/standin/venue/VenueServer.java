package standin.venue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;


import standin.location.LocationServer;

/**
 * Stand-in for the venue/campaign server that the venue SDK (com.dravizo.context) posts JSON to
 * over HTTPS: the paths campaign, geofence, campaign-info, ip, demographics, venue-by-location and
 * venue-by-id. Every answer is looked up in a data file of campaigns, venues and areas
 * (VenueData, default stubs/standin/venue/venues.json): campaign tiles and geofences from the
 * venues near the requested position, venues by id and near a position, a position for the
 * client's IP address, and the demographics of the area at a position. A request whose key is
 * missing or not in the file gets 401. Plain JDK only, so it runs inside a Robolectric test and as
 * a JVM process (main).
 *
 * <p>The SDK is pointed at it by its "AcceleratorServerUrl" setting, {@link #getServerSetting()}.
 * TLS uses the certificate for localhost of the stand-in location server (same key store, same
 * trust store: {@link LocationServer#trustLocalhost()}), so one JVM trusts both. Under Robolectric
 * call {@link #start} inside each test (@Before), since its TLS provider is installed per test.
 */
@SuppressWarnings("unchecked")
public final class VenueServer {
    public static final File DEFAULT_DATA = new File("stubs/standin/venue/venues.json");

    private final VenueData data;
    private HttpsServer server;

    public VenueServer(File dataFile) throws IOException {
        this.data = new VenueData(dataFile);
    }

    public VenueServer() throws IOException {
        this(DEFAULT_DATA);
    }

    /** Listens on 127.0.0.1 at the port (0 = any free one); returns the port. */
    public synchronized int start(int port) throws Exception {
        server = LocationServer.listen(port, this::handle, "standin-venue");
        return getPort();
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

    /** The value of the SDK's "AcceleratorServerUrl" setting (host, port and path, no scheme). */
    public String getServerSetting() {
        return "localhost:" + getPort() + "/accelerator/";
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            Map<String, Object> rq = null;
            if ("POST".equals(ex.getRequestMethod())) {
                Object parsed = Json.parse(new String(body(ex), StandardCharsets.UTF_8));
                if (parsed instanceof Map && ((Map<String, Object>) parsed).size() == 1) {
                    Object inner = ((Map<String, Object>) parsed).values().iterator().next();
                    if (inner instanceof Map) rq = (Map<String, Object>) inner;
                }
            }
            if (rq == null) {
                send(ex, 400, null);
                return;
            }
            Object key = rq.get("key");
            if (!(key instanceof String) || !data.keys.contains(key)) {
                send(ex, 401, null);
                return;
            }
            Object answer;
            switch (name) {
                case "campaign": answer = wrap("CampaignRS", campaign(rq)); break;
                case "geofence": answer = wrap("GeofenceRS", geofence(rq)); break;
                case "campaign-info": answer = wrap("CampaignInfoRS", campaignInfo()); break;
                case "venue-by-id": answer = wrap("VenueByIdRS", venuesById(rq)); break;
                case "venue-by-location": answer = wrap("VenueByLocationRS", venuesAt(rq)); break;
                case "demographics":
                    answer = wrap("DemographicsRS", demographics(rq, ex.getRemoteAddress().getAddress().getHostAddress()));
                    break;
                case "ip":
                    Map<String, Object> location = ipLocation(ex.getRemoteAddress().getAddress().getHostAddress());
                    answer = location == null ? null : wrap("data", wrap("location", location));
                    break;
                default: answer = null;
            }
            if (answer == null) {
                send(ex, 404, null);
                return;
            }
            byte[] out = Json.write(answer).getBytes(StandardCharsets.UTF_8);
            String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
            if (accept != null && accept.contains("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                    gz.write(out);
                }
                out = zipped.toByteArray();
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            send(ex, 200, out);
        } catch (RuntimeException e) {
            send(ex, 400, null);
        }
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        if (body != null) ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private static Map<String, Object> wrap(String name, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(name, value);
        return m;
    }

    // ---- answers ----

    /**
     * The tiles of each requested campaign that hold one of its venues within the requested
     * radius; a request without a position (radius 0) asks for config only and gets no tiles.
     */
    private Map<String, Object> campaign(Map<String, Object> rq) {
        boolean located = rq.get("latitude") instanceof Number && rq.get("longitude") instanceof Number;
        double lat = VenueData.num(rq, "latitude", 0), lon = VenueData.num(rq, "longitude", 0);
        double radius = VenueData.num(rq, "radius", 0);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : data.campaignsNamed((List<Object>) rq.get("campaigns"))) {
            Map<String, List<Map<String, Object>>> tiles = new LinkedHashMap<>();
            for (Map<String, Object> v : data.venuesOf(c)) {
                if (located && VenueData.distanceTo(v, lat, lon) <= radius + VenueData.num(v, "radius", 0)) {
                    tiles.computeIfAbsent(tileOf(v), t -> new ArrayList<>()).add(v);
                }
            }
            List<Object> tileList = new ArrayList<>();
            for (Map.Entry<String, List<Map<String, Object>>> t : tiles.entrySet()) {
                Map<String, Object> tile = new LinkedHashMap<>();
                tile.put("id", t.getKey());
                tile.put("version", version(t.getValue()));
                tile.put("size", Json.write(geofences(t.getValue(), true)).length());
                tileList.add(tile);
            }
            Map<String, Object> campaign = new LinkedHashMap<>();
            campaign.put("name", c.get("name"));
            if (c.get("cuText") != null) campaign.put("cuText", c.get("cuText"));
            campaign.put("events", c.get("events"));
            campaign.put("tiles", tileList);
            out.add(campaign);
        }
        return wrap("campaigns", out);
    }

    /** The geofences of the requested tiles of each campaign; an unknown campaign is skipped. */
    private Map<String, Object> geofence(Map<String, Object> rq) {
        List<Object> campaigns = new ArrayList<>();
        Map<Long, Map<String, Object>> all = new LinkedHashMap<>();
        boolean aps = false;
        for (Object o : VenueData.list(rq, "campaigns")) {
            Map<String, Object> wanted = (Map<String, Object>) o;
            Map<String, Object> c = data.campaign((String) wanted.get("name"));
            if (c == null) continue;
            aps |= Boolean.TRUE.equals(wanted.get("includeAps"));
            List<Object> tiles = new ArrayList<>();
            for (Object id : VenueData.list(wanted, "tileIds")) {
                List<Map<String, Object>> inTile = new ArrayList<>();
                List<Object> ids = new ArrayList<>();
                for (Map<String, Object> v : data.venuesOf(c)) {
                    if (tileOf(v).equals(id)) {
                        inTile.add(v);
                        ids.add(VenueData.id(v));
                        all.put(VenueData.id(v), v);
                    }
                }
                Map<String, Object> tile = new LinkedHashMap<>();
                tile.put("id", id);
                tile.put("version", version(inTile));
                tile.put("geofences", ids);
                tiles.add(tile);
            }
            Map<String, Object> campaign = new LinkedHashMap<>();
            campaign.put("name", c.get("name"));
            campaign.put("tiles", tiles);
            campaigns.add(campaign);
        }
        Map<String, Object> rs = wrap("campaigns", campaigns);
        rs.put("geofences", geofences(new ArrayList<>(all.values()), aps));
        return rs;
    }

    private static List<Object> geofences(List<Map<String, Object>> venues, boolean aps) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> v : venues) {
            Map<String, Object> g = new LinkedHashMap<>();
            g.put("geofenceId", VenueData.id(v));
            g.put("wkt", VenueData.circleWkt(v));
            if (aps && v.get("aps") != null) g.put("aps", v.get("aps"));
            out.add(g);
        }
        return out;
    }

    private static String tileOf(Map<String, Object> venue) {
        return VenueData.tileId(VenueData.num(venue, "latitude", 0), VenueData.num(venue, "longitude", 0),
                VenueData.TILE_LEVEL);
    }

    /** A tile's version follows its content: it changes when a venue of it is added or moved. */
    private static int version(List<Map<String, Object>> venues) {
        return 1 + (Math.abs(Json.write(geofences(venues, true)).hashCode()) % 100000);
    }

    private Map<String, Object> campaignInfo() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : data.campaigns) {
            Map<String, Object> campaign = new LinkedHashMap<>();
            campaign.put("name", c.get("name"));
            if (c.get("cuText") != null) campaign.put("cuText", c.get("cuText"));
            out.add(campaign);
        }
        return wrap("campaigns", out);
    }

    /** Known ids in the requested order, each once; unknown ids are left out. */
    private Map<String, Object> venuesById(Map<String, Object> rq) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Object id : VenueData.list(rq, "venues")) ids.add(((Number) id).longValue());
        List<Object> out = new ArrayList<>();
        for (Long id : ids) {
            Map<String, Object> v = data.venues.get(id);
            if (v != null) out.add(venue(v));
        }
        return wrap("venues", out);
    }

    /** Venues whose circle is within the position's error, nearest first. */
    private Map<String, Object> venuesAt(Map<String, Object> rq) {
        double lat = VenueData.num(rq, "latitude", 0), lon = VenueData.num(rq, "longitude", 0);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> v : data.venuesNear(lat, lon, Math.max(0, VenueData.num(rq, "hpe", 0)))) {
            out.add(venue(v));
        }
        return wrap("venues", out);
    }

    private static Map<String, Object> venue(Map<String, Object> v) {
        Map<String, Object> out = new LinkedHashMap<>(v);
        out.remove("radius");
        out.remove("aps");
        out.put("id", VenueData.id(v));
        return out;
    }

    /** The position of the IP range holding the address, with the postal code of its area. */
    private Map<String, Object> ipLocation(String address) {
        Map<String, Object> range = data.ipRange(address);
        if (range == null) return null;
        double lat = VenueData.num(range, "latitude", 0), lon = VenueData.num(range, "longitude", 0);
        Map<String, Object> location = new LinkedHashMap<>();
        location.put("latitude", lat);
        location.put("longitude", lon);
        if (range.get("hpe") != null) location.put("hpe", range.get("hpe"));
        Map<String, Object> area = data.areaAt(lat, lon);
        if (area != null && area.get("postalCode") != null) {
            location.put("postalCode", List.of(area.get("postalCode")));
        }
        if (range.get("type") != null) location.put("type", range.get("type"));
        if (range.get("ai") != null) location.put("ai", ((Number) range.get("ai")).intValue());
        return location;
    }

    /**
     * The demographics of the area at the requested position, or at the client's IP position
     * without one. Source: 1 (user) with an advertising id, 2 (location), 3 (IP); a position in
     * no area gets no demographics.
     */
    private Map<String, Object> demographics(Map<String, Object> rq, String address) {
        Map<String, Object> rs = new LinkedHashMap<>();
        Map<String, Object> area;
        int source;
        if (rq.get("latitude") instanceof Number && rq.get("longitude") instanceof Number) {
            area = data.areaAt(VenueData.num(rq, "latitude", 0), VenueData.num(rq, "longitude", 0));
            source = rq.get("adid") instanceof String ? 1 : 2;
        } else {
            Map<String, Object> range = data.ipRange(address);
            area = range == null ? null
                    : data.areaAt(VenueData.num(range, "latitude", 0), VenueData.num(range, "longitude", 0));
            source = 3;
        }
        if (area == null) {
            rs.put("source", 0);
            return rs;
        }
        rs.put("source", source);
        Map<String, Object> demographics = new LinkedHashMap<>();
        Object known = area.get("demographics");
        if (known instanceof Map) demographics.putAll((Map<String, Object>) known);
        demographics.put("behaviors", area.get("behaviors") != null ? area.get("behaviors") : new ArrayList<>());
        rs.put("demographics", demographics);
        return rs;
    }

    /** Runs the server until the process ends: [port] [data file]. Prints its setting and trust store. */
    public static void main(String[] args) throws Exception {
        VenueServer s = new VenueServer(args.length > 1 ? new File(args[1]) : DEFAULT_DATA);
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("AcceleratorServerUrl: " + s.getServerSetting());
        System.out.println("trust store: " + LocationServer.trustStore().getAbsolutePath()
                + " (PKCS12, password " + LocationServer.PASSWORD + ")");
    }
}
