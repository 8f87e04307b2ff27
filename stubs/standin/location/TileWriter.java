package standin.location;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stand-in for the location server's tile builder: writes the "WPS3" tile files that the engine
 * downloads and reads with com.fenbetia.wps.cache.CellDatabase/TileDecoder. A served tile holds one
 * table: Wi-Fi access points (tag 0, the fine table) or custom GSM/UMTS/LTE cells (tags 5, 6, 7),
 * in one block whose buckets each hold one record; the engine's tile tests also build tiles of several
 * tables and blocks, with venues and expiry days of their own. Bits are written MSB first.
 */
public final class TileWriter {
    private TileWriter() {
    }

    /** Days a tile stays valid from today. */
    private static final int VALID_DAYS = 30;
    /** Stored precision step above the table's base: 2^-(base + P) degrees. */
    private static final int P = 5;

    /** Tile key of the tile holding (lat, lon) at the level, formatted as the engine's TileUtils does. */
    static String tileId(double lat, double lon, int level) {
        int[] cell = grid(lat, lon, level);
        int scale = 1 << (level << 1);
        int wLat = cell[0] / scale, wLon = cell[1] / scale;
        long a = cell[1] % scale, b = cell[0] % scale, inter = 0, mask = 3;
        for (int i = 0; i < 32; ) {
            inter |= (a & mask) << i;
            i += 2;
            inter |= (b & mask) << i;
            mask <<= 2;
        }
        long key = ((long) (wLat * 360 + wLon) << (level << 2)) | inter;
        return String.format("%0" + (level + 4) + "X", key);
    }

    /** Row and column of the tile grid (4^level steps a degree) that holds (lat, lon). */
    static int[] grid(double lat, double lon, int level) {
        int scale = 1 << (level << 1);
        double y = lat + 90.0, x = lon + 180.0;
        int fy = (int) Math.min(scale - 1, Math.max(0, (y - Math.floor(y)) * scale));
        int fx = (int) Math.min(scale - 1, Math.max(0, (x - Math.floor(x)) * scale));
        return new int[] { (int) Math.floor(y) * scale + fy, (int) Math.floor(x) * scale + fx };
    }

    /** The key under which the engine looks the network up (before the index replaces its high bits). */
    static long lookupKey(KnownNetworks.Net n) {
        switch (n.kind) {
            case "ap": return n.mac;
            case "gsm": return ((long) n.mcc << 42) | ((long) n.mnc << 32) | ((long) n.area << 16) | n.ci;
            case "umts": return ((long) n.mcc << 54) | ((long) n.mnc << 44) | ((long) n.area << 28) | (n.ci & 0x0FFFFFFF);
            default: return ((long) n.mcc << 38) | ((long) n.mnc << 28) | n.ci;
        }
    }

    /** Builds one tile of networks of one kind, signed for the realm and valid VALID_DAYS from today. */
    public static byte[] build(List<KnownNetworks.Net> nets, String realm) {
        String kind = nets.get(0).kind;
        int tag = kind.equals("ap") ? 0 : kind.equals("gsm") ? 5 : kind.equals("umts") ? 6 : 7;
        return build(Map.of(tag, Map.of(0L, nets)), realm, (int) (System.currentTimeMillis() / 86400000L) + VALID_DAYS);
    }

    /**
     * Builds a tile of tables by tag (Wi-Fi: 0 fine, 1 user, 2 venue; cells: 5 GSM, 6 UMTS, 7 LTE), each
     * holding blocks of networks of its kind by key (in the venue table, the venue id that the block
     * stores), signed for the realm and valid through the expiry day (days since the epoch, 0xFFFF never).
     */
    public static byte[] build(Map<Integer, Map<Long, List<KnownNetworks.Net>>> tables, String realm, int expiry) {
        // the packed indexes, one for the Wi-Fi tables and one for the cell tables: distinct high parts
        // of the keys, ascending; a key stores its index position instead
        TreeSet<Long> apHighs = new TreeSet<>(), cellHighs = new TreeSet<>();
        for (Map.Entry<Integer, Map<Long, List<KnownNetworks.Net>>> t : tables.entrySet()) {
            for (List<KnownNetworks.Net> nets : t.getValue().values()) {
                for (KnownNetworks.Net n : nets) (t.getKey() < 5 ? apHighs : cellHighs).add(lookupKey(n) >>> wrap(t.getKey()));
            }
        }
        List<Long> apIndex = new ArrayList<>(apHighs), cellIndex = new ArrayList<>(cellHighs);

        // the blocks in file order, with their entry regions; the table header lists them in the same order
        List<Block> blocks = new ArrayList<>();
        Bits hd = new Bits();
        for (Map.Entry<Integer, Map<Long, List<KnownNetworks.Net>>> t : new TreeMap<>(tables).entrySet()) {
            int tag = t.getKey();
            int[] widths = tag < 5 ? new int[] { 5, 3 } : new int[0];
            hd.put(tag, 5);
            hd.put(tag == 2 ? 1 : 0, 2); // 64-bit offsets a block: the venue table's venue id
            hd.put(widths.length, 3);
            for (int w : widths) hd.put(w, 5);
            hd.align();
            hd.put(t.getValue().size(), 24);
            for (Map.Entry<Long, List<KnownNetworks.Net>> b : new TreeMap<>(t.getValue()).entrySet()) {
                blocks.add(new Block(tag, b.getKey(), b.getValue(), tag < 5 ? apIndex : cellIndex, widths));
                hd.put(0, 24); // right after the previous block record (the first at byte 6)
            }
        }

        // the block records sit from byte 6 on, the entry regions follow them, so their offsets depend
        // on the records' own length
        byte[] records = null;
        for (int regionsAt = 6, last = -1; regionsAt != last; ) {
            last = regionsAt;
            Bits r = new Bits();
            int at = regionsAt;
            for (Block b : blocks) {
                b.record(r, at);
                at += b.entries.length;
            }
            records = r.bytes();
            regionsAt = 6 + records.length;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('W'); out.write('P'); out.write('S'); out.write('3');
        out.write(expiry & 0xFF); out.write((expiry >>> 8) & 0xFF);
        out.write(records, 0, records.length);
        for (Block b : blocks) out.write(b.entries, 0, b.entries.length);

        int indexAt = out.size();
        Bits idx = new Bits();
        for (List<Long> index : List.of(apIndex, cellIndex)) {
            if (index.isEmpty()) continue;
            idx.put(index.size(), 24);
            for (long id : index) idx.put(id, index == apIndex ? 24 : 20);
            idx.align();
        }
        byte[] indexBytes = idx.bytes();
        out.write(indexBytes, 0, indexBytes.length);

        int headerAt = out.size();
        byte[] header = hd.bytes();
        out.write(header, 0, header.length);

        int headerEnd = out.size();
        Bits tr = new Bits();
        tr.put(headerEnd - indexAt, 32);
        tr.put(headerEnd + 24 - headerAt, 32);
        byte[] trailer = tr.bytes();
        out.write(trailer, 0, trailer.length);
        byte[] all = out.toByteArray();
        byte[] signed = concat(Arrays.copyOf(all, 6), Arrays.copyOfRange(trailer, 4, 8),
                realm.getBytes(StandardCharsets.UTF_8));
        byte[] digest = md4(signed);
        out.write(digest, 0, digest.length);
        return out.toByteArray();
    }

    /** How many low bits of a table's lookup keys stay as they are; the index replaces the bits above. */
    private static int wrap(int tag) {
        return tag < 5 ? 24 : tag == 5 ? 32 : tag == 6 ? 44 : 28;
    }

    /** One block of a table: its record's fields and its entry region, one bucket a network. */
    private static final class Block {
        final int tag, lg, latBits, lonBits, count;
        final long venue, latBase, lonBase;
        final byte[] entries;

        Block(int tag, long venue, List<KnownNetworks.Net> nets, List<Long> index, int[] widths) {
            this.tag = tag;
            this.venue = venue;
            boolean ap = tag < 5;
            int wrap = wrap(tag);
            lg = (ap ? 15 : 11) + P;
            int keyBits = wrap + Math.max(1, ceilLog2(index.size()));
            TreeMap<Long, KnownNetworks.Net> byKey = new TreeMap<>();
            for (KnownNetworks.Net n : nets) {
                long k = lookupKey(n);
                byKey.put(((long) index.indexOf(k >>> wrap) << wrap) | (k & ((1L << wrap) - 1)), n);
            }
            count = byKey.size();

            long latMin = Long.MAX_VALUE, lonMin = Long.MAX_VALUE, latMax = 0, lonMax = 0;
            for (KnownNetworks.Net n : nets) {
                latMin = Math.min(latMin, Math.round(Math.scalb(n.lat, lg)));
                lonMin = Math.min(lonMin, Math.round(Math.scalb(n.lon, lg)));
            }
            if (latMin == 0 && lonMin == 0) latMin = -1; // the reader rejects a block with both bases 0
            latBase = latMin;
            lonBase = lonMin;
            for (KnownNetworks.Net n : nets) {
                latMax = Math.max(latMax, Math.round(Math.scalb(n.lat, lg)) - latBase);
                lonMax = Math.max(lonMax, Math.round(Math.scalb(n.lon, lg)) - lonBase);
            }
            latBits = Math.max(1, 64 - Long.numberOfLeadingZeros(latMax));
            lonBits = Math.max(1, 64 - Long.numberOfLeadingZeros(lonMax));
            int recordBits = latBits + lonBits + Arrays.stream(widths).sum();

            // entry region: key header (key0, then key_i and the bit length of bucket i-1), then one probe a bucket
            Bits region = new Bits();
            boolean first = true;
            for (long key : byKey.keySet()) {
                region.put(key, keyBits);
                if (!first) region.put(8 + recordBits, 16);
                first = false;
            }
            region.align();
            for (KnownNetworks.Net n : byKey.values()) {
                region.put(0, 8); // varint key delta 0: the bucket's key is in the header
                region.put(Math.round(Math.scalb(n.lat, lg)) - latBase, latBits);
                region.put(Math.round(Math.scalb(n.lon, lg)) - lonBase, lonBits);
                if (ap) {
                    region.put(Math.max(0, Math.min(31, -n.signal - 18)), 5); // signal 18..49
                    region.put(7, 3); // weight 1/6 + 7/21 = 0.5
                }
            }
            entries = region.bytes();
        }

        /** Writes the block record, its entry region being at the byte offset given. */
        void record(Bits b, int regionAt) {
            b.put(P, 3);
            b.put(latBase, lg + 8);
            b.put(lonBase, lg + 9);
            b.put(latBits, 5);
            b.put(lonBits, 5);
            b.align();
            b.put(count, 64);
            if (tag == 2) b.put(venue, 64);
            b.varint(zigzag(regionAt));
            b.varint(zigzag(entries.length));
        }
    }
    private static int ceilLog2(int x) {
        return x <= 0 ? 0 : 32 - Integer.numberOfLeadingZeros(x - 1);
    }

    private static long zigzag(long v) {
        return (v << 1) ^ (v >> 63);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }

    /** MD4 (RFC 1320): the footer digest that the engine's Md4Digest computes. */
    static byte[] md4(byte[] msg) {
        int n = ((msg.length + 8) / 64 + 1) * 64;
        byte[] m = Arrays.copyOf(msg, n);
        m[msg.length] = (byte) 0x80;
        long bits = msg.length * 8L;
        for (int i = 0; i < 8; i++) m[n - 8 + i] = (byte) (bits >>> (8 * i));
        int[] h = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
        int[] order = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
                        0, 4, 8, 12, 1, 5, 9, 13, 2, 6, 10, 14, 3, 7, 11, 15,
                        0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };
        int[][] shifts = { { 3, 7, 11, 19 }, { 3, 5, 9, 13 }, { 3, 9, 11, 15 } };
        for (int off = 0; off < n; off += 64) {
            int[] x = new int[16];
            for (int i = 0; i < 64; i++) x[i / 4] |= (m[off + i] & 0xFF) << (8 * (i % 4));
            int a = h[0], b = h[1], c = h[2], d = h[3];
            for (int s = 0; s < 48; s++) {
                int round = s / 16;
                int f = round == 0 ? (b & c) | (~b & d)
                      : round == 1 ? ((b & c) | (b & d) | (c & d)) + 0x5A827999
                      : (b ^ c ^ d) + 0x6ED9EBA1;
                int t = Integer.rotateLeft(a + f + x[order[s]], shifts[round][s % 4]);
                a = d;
                d = c;
                c = b;
                b = t;
            }
            h[0] += a; h[1] += b; h[2] += c; h[3] += d;
        }
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) out[i] = (byte) (h[i / 4] >>> (8 * (i % 4)));
        return out;
    }

    /** Bit writer, most significant bit first. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int cur, n;

        void put(long v, int k) {
            for (int i = k - 1; i >= 0; i--) {
                cur = (cur << 1) | (int) ((v >>> i) & 1);
                if (++n == 8) {
                    out.write(cur);
                    cur = 0;
                    n = 0;
                }
            }
        }

        void varint(long v) {
            do {
                int g = (int) (v & 0x7F);
                v >>>= 7;
                put(v != 0 ? g | 0x80 : g, 8);
            } while (v != 0);
        }

        void align() {
            while (n != 0) put(0, 1);
        }

        byte[] bytes() {
            align();
            return out.toByteArray();
        }
    }
}
