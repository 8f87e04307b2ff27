package standin.venue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Part of the stand-in venue server (see VenueServer): the data file (default
 * stubs/standin/venue/venues.json) of API keys, campaigns, venues (position, radius in metres,
 * address, access points), areas with their demographics, and IP ranges with their positions, and
 * the lookups the server answers from.
 */
@SuppressWarnings("unchecked")
final class VenueData {
    /** Tile level of the SDK's campaign tiles: 4^2 steps per degree. */
    static final int TILE_LEVEL = 2;

    final Set<String> keys = new TreeSet<>();
    final List<Map<String, Object>> campaigns;
    final Map<Long, Map<String, Object>> venues = new LinkedHashMap<>();
    final List<Map<String, Object>> areas;
    final List<Map<String, Object>> ipRanges;

    VenueData(File file) throws IOException {
        Map<String, Object> root = (Map<String, Object>) Json.parse(
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        for (Object k : list(root, "keys")) keys.add((String) k);
        campaigns = (List) list(root, "campaigns");
        for (Object v : list(root, "venues")) {
            Map<String, Object> venue = (Map<String, Object>) v;
            venues.put(id(venue), venue);
        }
        areas = (List) list(root, "areas");
        ipRanges = (List) list(root, "ipRanges");
    }

    static List<Object> list(Map<String, Object> map, String name) {
        Object value = map.get(name);
        return value instanceof List ? (List<Object>) value : new ArrayList<>();
    }

    static long id(Map<String, Object> venue) {
        return ((Number) venue.get("id")).longValue();
    }

    static double num(Map<String, Object> map, String name, double otherwise) {
        Object v = map.get(name);
        return v instanceof Number ? ((Number) v).doubleValue() : otherwise;
    }

    /** Campaigns named in the request; all when the list is absent or holds "" (all campaigns). */
    List<Map<String, Object>> campaignsNamed(List<Object> names) {
        if (names == null || names.isEmpty() || names.contains("")) return campaigns;
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : campaigns) {
            if (names.contains(c.get("name"))) out.add(c);
        }
        return out;
    }

    Map<String, Object> campaign(String name) {
        for (Map<String, Object> c : campaigns) {
            if (c.get("name").equals(name)) return c;
        }
        return null;
    }

    /** The campaign's venues, in the data file's order; ids without a venue are skipped. */
    List<Map<String, Object>> venuesOf(Map<String, Object> campaign) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object id : list(campaign, "venues")) {
            Map<String, Object> v = venues.get(((Number) id).longValue());
            if (v != null) out.add(v);
        }
        return out;
    }

    /** Venues whose circle comes within reach metres of the position, nearest first. */
    List<Map<String, Object>> venuesNear(double lat, double lon, double reach) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> v : venues.values()) {
            if (distanceTo(v, lat, lon) <= num(v, "radius", 0) + reach) out.add(v);
        }
        out.sort(Comparator.comparingDouble(v -> distanceTo(v, lat, lon)));
        return out;
    }

    /** The nearest area whose circle holds the position, or null. */
    Map<String, Object> areaAt(double lat, double lon) {
        Map<String, Object> best = null;
        for (Map<String, Object> a : areas) {
            double d = distanceTo(a, lat, lon);
            if (d <= num(a, "radius", 0) && (best == null || d < distanceTo(best, lat, lon))) best = a;
        }
        return best;
    }

    /** The IP range with the longest matching prefix, or null. */
    Map<String, Object> ipRange(String address) {
        Map<String, Object> best = null;
        for (Map<String, Object> r : ipRanges) {
            String prefix = (String) r.get("prefix");
            if (address.startsWith(prefix)
                    && (best == null || prefix.length() > ((String) best.get("prefix")).length())) {
                best = r;
            }
        }
        return best;
    }

    static double distanceTo(Map<String, Object> place, double lat, double lon) {
        return distance(num(place, "latitude", 0), num(place, "longitude", 0), lat, lon);
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * The SDK's tile id of a position: the whole-degree cell (lat + 90) * 360 + (lon + 180) in the
     * high bits, then the 4^level steps inside the cell, longitude and latitude interleaved two
     * bits at a time, written as level + 4 upper-case hex digits.
     */
    static String tileId(double lat, double lon, int level) {
        double nLat = lat + 90.0, nLon = lon + 180.0;
        int wLat = (int) Math.floor(nLat), wLon = (int) Math.floor(nLon);
        int scale = 1 << (level << 1);
        long x = Math.min(scale - 1, Math.max(0, (long) ((nLon - wLon) * scale)));
        long y = Math.min(scale - 1, Math.max(0, (long) ((nLat - wLat) * scale)));
        long steps = 0, mask = 3;
        for (int i = 0; i < 32; mask <<= 2) {
            steps |= (x & mask) << i;
            i += 2;
            steps |= (y & mask) << i;
        }
        long key = ((long) (wLat * 360 + wLon) << (level << 2)) | steps;
        return String.format(Locale.ROOT, "%0" + (level + 4) + "X", key);
    }

    /** A WKT polygon of 16 points on the venue's circle (longitude first). */
    static String circleWkt(Map<String, Object> venue) {
        double lat = num(venue, "latitude", 0), lon = num(venue, "longitude", 0);
        double r = Math.max(1, num(venue, "radius", 1));
        double dLat = Math.toDegrees(r / 6371000.0);
        double dLon = dLat / Math.cos(Math.toRadians(lat));
        StringBuilder sb = new StringBuilder("POLYGON((");
        for (int i = 0; i <= 16; i++) {
            double a = 2 * Math.PI * (i % 16) / 16;
            if (i > 0) sb.append(", ");
            sb.append(String.format(Locale.ROOT, "%.7f %.7f", lon + dLon * Math.cos(a), lat + dLat * Math.sin(a)));
        }
        return sb.append("))").toString();
    }
}
