package standin.location;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the location server's database of surveyed access points and cell towers: the
 * table read from a text file (see known-networks.txt for the line format).
 */
public final class KnownNetworks {
    /** One known access point or cell. */
    public static final class Net {
        final String kind; // ap, gsm, umts, lte
        final long mac; // ap only
        final int mcc, mnc, area, ci; // cells only; area = lac, or tac for lte
        final double lat, lon;
        /** ap: signal strength (dBm) close to the access point; cells: range (m) */
        final int signal;
        final String line;

        Net(String kind, long mac, int mcc, int mnc, int area, int ci, double lat, double lon, int signal,
                String line) {
            this.kind = kind;
            this.mac = mac;
            this.mcc = mcc;
            this.mnc = mnc;
            this.area = area;
            this.ci = ci;
            this.lat = lat;
            this.lon = lon;
            this.signal = signal;
            this.line = line;
        }
    }

    final List<Net> all;
    private final Map<Long, Net> aps = new HashMap<>();
    private final Map<String, Net> cells = new HashMap<>();

    KnownNetworks(File file) throws IOException {
        List<Net> list = new ArrayList<>();
        try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+");
                if (f[0].isEmpty() || f[0].startsWith("#")) continue;
                try {
                    Net n = parse(line);
                    if (n.kind.equals("ap")) {
                        aps.put(n.mac, n);
                    } else {
                        cells.put(cellKey(n.kind, n.mcc, n.mnc, n.area, n.ci), n);
                    }
                    list.add(n);
                } catch (RuntimeException e) {
                    throw new IOException(file + ": bad line: " + line, e);
                }
            }
        }
        all = Collections.unmodifiableList(list);
    }

    /** One network from a line of the table (see known-networks.txt). */
    public static Net parse(String line) {
        String[] f = line.trim().split("\\s+");
        if (f[0].equals("ap")) {
            return new Net("ap", mac(f[1]), 0, 0, 0, 0, Double.parseDouble(f[2]), Double.parseDouble(f[3]),
                    f.length > 4 ? Integer.parseInt(f[4]) : -40, line.trim());
        }
        return new Net(f[0], 0, Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                Integer.parseInt(f[4]), Double.parseDouble(f[5]), Double.parseDouble(f[6]),
                f.length > 7 ? Integer.parseInt(f[7]) : 1000, line.trim());
    }

    /** A MAC address in any of the usual spellings (colons, dashes or none) as a number, or -1. */
    static long mac(String text) {
        String hex = text == null ? "" : text.replaceAll("[^0-9A-Fa-f]", "");
        return hex.length() == 12 ? Long.parseLong(hex, 16) : -1;
    }

    /** LTE cells are told apart by mcc, mnc and cell id alone (as the engine's lookups do). */
    private static String cellKey(String kind, int mcc, int mnc, int area, int ci) {
        return String.format(Locale.ROOT, "%s/%d/%d/%d/%d", kind, mcc, mnc, kind.equals("lte") ? 0 : area, ci);
    }

    Net ap(long mac) {
        return aps.get(mac);
    }

    Net cell(String kind, int mcc, int mnc, int area, int ci) {
        return cells.get(cellKey(kind, mcc, mnc, area, ci));
    }
}
