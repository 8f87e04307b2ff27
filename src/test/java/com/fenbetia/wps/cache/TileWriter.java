package com.fenbetia.wps.cache;

import com.fenbetia.util.MathUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Test helper: writes a small WPS3 tile (Wi-Fi tables 0-2 keyed by MAC, custom GSM table 5) in
 * the layout TileDecoder reads. Each table block holds one probe per bucket. Coordinates are
 * stored at 2^-16 degrees.
 */
public final class TileWriter {
    private static final int LG = 16;  // precision: 15 + 1 for Wi-Fi tables, 11 + 5 for custom ones
    private static final int POS_BITS = 20;  // lat/lon offset widths
    private static final int[] WIFI_WIDTHS = {5, 3};  // signal and weight fields

    private final int expiryDays;
    // tag -> block key (venue id, or 0) -> entries {mac or cell key, lat, lon, signal, weight};
    // keys stay below 2^53, so a double holds them exactly
    private final Map<Integer, Map<Long, List<double[]>>> tables = new TreeMap<>();

    /** @param expiryDays days since the epoch, 0xFFFF for never */
    public TileWriter(int expiryDays) {
        this.expiryDays = expiryDays;
    }

    /** Tag 0 fine, 1 user, 2 venue (venue is then stored as the block's offset). */
    public TileWriter wifi(int tag, long venue, long mac, double lat, double lon, int signal, int weight) {
        return add(tag, venue, new double[] {mac, lat, lon, signal, weight});
    }

    /** Custom GSM table; the key is GsmCellIdentity.toLong(), (mcc, mnc) above bit 32. */
    public TileWriter gsm(long key, double lat, double lon) {
        return add(5, 0, new double[] {key, lat, lon});
    }

    private TileWriter add(int tag, long block, double[] entry) {
        tables.computeIfAbsent(tag, t -> new TreeMap<>()).computeIfAbsent(block, b -> new ArrayList<>()).add(entry);
        return this;
    }

    public File write(File dir, String name, String realm) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(build(realm));
        }
        return file;
    }

    public byte[] build(String realm) {
        TreeSet<Long> ouis = new TreeSet<>();
        TreeSet<Long> plmns = new TreeSet<>();
        for (Map.Entry<Integer, Map<Long, List<double[]>>> table : tables.entrySet()) {
            for (List<double[]> entries : table.getValue().values()) {
                for (double[] e : entries) {
                    (table.getKey() < 5 ? ouis : plmns).add((long) e[0] >>> (table.getKey() < 5 ? 24 : 32));
                }
            }
        }
        // entry regions first, right after the 6-byte prefix, so their offsets are known up front
        Bits regions = new Bits();
        Bits blocks = new Bits();
        Bits header = new Bits();
        for (Map.Entry<Integer, Map<Long, List<double[]>>> table : tables.entrySet()) {
            int tag = table.getKey();
            boolean wifi = tag < 5;
            int[] widths = wifi ? WIFI_WIDTHS : new int[0];
            List<Long> ids = new ArrayList<>(wifi ? ouis : plmns);
            int low = wifi ? 24 : 32;
            int keyBits = low + Math.max(1, MathUtil.ceilLog2(ids.size()));
            for (Map.Entry<Long, List<double[]>> block : table.getValue().entrySet()) {
                TreeMap<Long, double[]> byKey = new TreeMap<>();
                double minLat = 90, minLon = 180;
                for (double[] e : block.getValue()) {
                    long id = (long) e[0];
                    long key = ((long) ids.indexOf(id >>> low) << low) | (id & ((1L << low) - 1));
                    byKey.put(key, e);
                    minLat = Math.min(minLat, e[1]);
                    minLon = Math.min(minLon, e[2]);
                }
                long latBase = (long) Math.floor(minLat * (1 << LG));
                long lonBase = (long) Math.floor(minLon * (1 << LG));
                int start = 6 + regions.size();
                Bits region = new Bits();
                int bucketBits = 8 + 2 * POS_BITS;
                for (int w : widths) {
                    bucketBits += w;
                }
                boolean first = true;
                for (long key : byKey.keySet()) {
                    region.bits(key, keyBits);
                    if (!first) {
                        region.bits(bucketBits, 16);
                    }
                    first = false;
                }
                region.align();
                for (double[] e : byKey.values()) {
                    region.varint(0)
                          .bits(Math.round(e[1] * (1 << LG)) - latBase, POS_BITS)
                          .bits(Math.round(e[2] * (1 << LG)) - lonBase, POS_BITS);
                    for (int i = 0; i < widths.length; i++) {
                        region.bits((long) e[3 + i], widths[i]);
                    }
                }
                regions.append(region.toBytes());
                blocks.bits(wifi ? LG - 15 : LG - 11, 3).bits(latBase, LG + 8).bits(lonBase, LG + 9)
                      .bits(POS_BITS, 5).bits(POS_BITS, 5).align()
                      .bits(byKey.size(), 64);
                if (tag == 2) {
                    blocks.bits(block.getKey(), 64);
                }
                blocks.varint(zigzag(start)).varint(zigzag(region.size()));
            }
        }
        boolean firstBlock = true;
        for (Map.Entry<Integer, Map<Long, List<double[]>>> table : tables.entrySet()) {
            int tag = table.getKey();
            int[] widths = tag < 5 ? WIFI_WIDTHS : new int[0];
            header.bits(tag, 5).bits(tag == 2 ? 1 : 0, 2).bits(widths.length, 3);
            for (int w : widths) {
                header.bits(w, 5);
            }
            header.align().bits(table.getValue().size(), 24);
            for (int i = 0; i < table.getValue().size(); i++) {
                // the gap after the previous block record; the first block follows the regions
                header.bits(firstBlock ? regions.size() : 0, 24);
                firstBlock = false;
            }
        }
        Bits index = new Bits();
        for (TreeSet<Long> ids : List.of(ouis, plmns)) {
            if (!ids.isEmpty()) {
                int width = ids == ouis ? 24 : 20;
                index.bits(ids.size(), 24);
                for (long id : ids) {
                    index.bits(id, width);
                }
                index.align();
            }
        }
        Bits file = new Bits();
        file.append("WPS3".getBytes(StandardCharsets.US_ASCII));
        file.bits(expiryDays & 0xFF, 8).bits(expiryDays >>> 8, 8);
        file.append(regions.toBytes());
        file.append(blocks.toBytes());
        int indexStart = file.size();
        file.append(index.toBytes());
        int headerStart = file.size();
        file.append(header.toBytes());
        int headerEnd = file.size();
        long codec = headerEnd + 24 - headerStart;
        file.bits(headerEnd - indexStart, 32).bits(codec, 32);
        byte[] body = file.toBytes();
        byte[] prefix = java.util.Arrays.copyOf(body, 6);
        byte[] codecBytes = java.util.Arrays.copyOfRange(body, body.length - 4, body.length);
        file.append(new Md5Digest().update(prefix).update(codecBytes)
                .update(realm.getBytes(StandardCharsets.UTF_8)).digest());
        return file.toBytes();
    }

    private static long zigzag(long v) {
        return (v << 1) ^ (v >> 63);
    }

    /** MSB-first bit writer. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current, used;

        Bits bits(long value, int count) {
            for (int i = count - 1; i >= 0; i--) {
                current = (current << 1) | (int) ((value >>> i) & 1);
                if (++used == 8) {
                    out.write(current);
                    current = used = 0;
                }
            }
            return this;
        }

        Bits align() {
            while (used != 0) {
                bits(0, 1);
            }
            return this;
        }

        Bits varint(long value) {
            do {
                long group = value & 0x7F;
                value >>>= 7;
                bits(value != 0 ? group | 0x80 : group, 8);
            } while (value != 0);
            return this;
        }

        Bits append(byte[] bytes) {
            align();
            out.write(bytes, 0, bytes.length);
            return this;
        }

        int size() {
            return out.size();
        }

        byte[] toBytes() {
            align();
            return out.toByteArray();
        }
    }
}
