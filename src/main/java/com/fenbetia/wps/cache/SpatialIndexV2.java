/*
 * Decodes a WPS2 file into level descriptors and answers Wi-Fi lookups by searching each level in
 * turn. The constructor rereads the four magic bytes, checks a 16-byte footer digest against the
 * salt, and then reads the level table near the end of the file. getWifiHit derives a 48-bit key
 * from the MAC, salted per level when a salt is set, and runs SearchUtil.estimate over each level.
 * It also reorders the shared levels array so that the level that answered is tried first next
 * time.
 */
package com.fenbetia.wps.cache;

import com.fenbetia.spi.cell.GsmCellIdentity;
import com.fenbetia.spi.cell.LteCellIdentity;
import com.fenbetia.spi.cell.UmtsCellIdentity;
import com.fenbetia.spi.wifi.MacAddress;
import com.fenbetia.util.CollectionUtils;
import com.fenbetia.util.MathUtil;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.cache.SearchUtil.Block;
import com.fenbetia.wps.cache.SearchUtil.Estimate;
import com.fenbetia.wps.cache.SearchUtil.Query;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * This class contains a geo-indexed container for known access points.
 * The container is a binary file that is designed to be queried without
 * reading the entire file into memory.
 */

class SpatialIndexV2 implements Locator {
    private final Block[] levels;
    private final String salt;

    /**
     * Builds a 48-bit key. Digest bytes 0 to 3, taken from the first eight characters of the MAC
     * string plus the salts, fill bits 47 to 16, and the low 16 bits of the MAC address fill bits
     * 15 to 0. Each mask removes the sign extension of the byte cast: print[0] = (byte) 0x9C lands
     * as 0x9C0000000000, not as a negative long.
     */
    private static long hashCell(MacAddress mac, byte[] salts) {
        byte[] print =
            new Md4Digest()
                   .update(CollectionUtils.toUtf8Bytes(mac.toString().substring(0, 8)))
                   .update(salts)
                   .digest();

        long id =
            0L | ((((long) print[0] << 40) & 0xFF0000000000L) |
                  (((long) print[1] << 32) & 0x00FF00000000L) |
                  (((long) print[2] << 24) & 0x0000FF000000L) |
                  (((long) print[3] << 16) & 0x000000FF0000L));

        id |= (mac.getAddress() & 0xFFFFL);

        return id;
    }

    /**
     * salt is the dbName passed by CellDatabase. The order matters: readHeader needs the start
     * mark set by CellDatabase.load, verifyFooter leaves the position at the limit, and readLevels
     * then works from a new reader at offset zero.
     */
    SpatialIndexV2(ByteBuffer buffer, String salt) throws LookupException {
        this.salt = salt;

        byte[] header = readHeader(buffer);
        verifyFooter(buffer, header, salt);
        this.levels = readLevels(BitReader.fromBuffer(buffer, 0L));
    }

    /**
     * The last 16 bytes must equal MD4 over the 4-byte header plus the salt, so a mismatched salt
     * fails here. Leaves the buffer position at its limit.
     */
    private static void verifyFooter(ByteBuffer buffer, byte[] header, String salt)
            throws LookupException
    {
        byte[] md5 =
            new Md4Digest()
                    .update(header)
                    .update(CollectionUtils.toUtf8Bytes(salt))
                    .digest();

        byte[] digest = new byte[16];

        ((Buffer) buffer).position(buffer.limit() - 16);
        buffer.get(digest);

        if (!Arrays.equals(digest, md5)) {
            throw new LookupException("bad footer");
        }
    }

    /**
     * Resetting to the mark at file start means the header is the same four magic bytes that
     * readFormat already consumed. Without a mark, reset throws InvalidMarkException.
     */
    private static byte[] readHeader(ByteBuffer buffer) {
        byte[] header = new byte[4];
        ((Buffer) buffer).reset();
        ((Buffer) buffer).position(buffer.position());
        buffer.get(header);
        return header;
    }

    /**
     * Reads the level count as a 16-bit field after seeking to the end and skipping back 128 bits,
     * the width of the 16-byte footer. It then jumps back one 32-bit entry per level to a table of
     * byte offsets. Each offset is converted to bits and resolved against a slice from the file
     * start before readLevel decodes that level.
     */
    private static Block[] readLevels(BitReader reader) throws LookupException {
        int halfSpan = reader.seek(reader.size()).skip(-128L).readInt(16);
        int numLevels = halfSpan;
        reader.jump((long) (-halfSpan * Float.SIZE));  // jump to start of descriptions

        Block[] levels = new Block[numLevels];
        int i = 0;

        // reader for levels info after the header
        final BitReader levelStartHead = reader.slice(0L, Float.SIZE);

        while (i < numLevels) {
            // read offset into file to levels section
            int levelStart = SearchUtil.toInt(BitReader.toBits(SearchUtil.toInt(reader.readLong(Float.SIZE))));
            BitReader levelReader = levelStartHead.jump((long) levelStart);
            levels[i++] = readLevel(levelReader);
        }

        return levels;
    }

    private static Block readLevel(BitReader reader) throws LookupException {
        Block level = new Block();
        // The base fields take posBits plus ceilLog2 of 180 or 360 bits. The stored 3-bit field
        // must be positive and is offset by 11, so posBits ranges from 12 to 18.
        int resolution = MathUtil.ceilLog2(180);
        int posBits = SearchUtil.checkPositive(reader.readByte(3)) + 11;
        level.latBase = reader.readSigned(posBits + resolution);
        level.lonBase = reader.readSigned(posBits + MathUtil.ceilLog2(360));
        level.latBits = SearchUtil.checkPositive(reader.readByte(5));
        level.lonBits = SearchUtil.checkPositive(reader.readByte(5));

        level.rssiCounts = new byte[2];

        level.rssiCounts[0] = reader.readByte(3);
        level.rssiCounts[1] = reader.readByte(3);
        // The first variable-length value after alignment is discarded; the second is the entry
        // count.
        reader.align().readVarLong();  // byte-align, then skip one value
        level.count = SearchUtil.toInt(reader.readVarLong());
        level.startA = BitReader.toBytes(reader.position());  // byte offset of the entry region
        level.startB = BitReader.toBytes(reader.remaining());  // byte length of the entry region

        // min positions must be set
        if (level.latBase == 0 && level.lonBase == 0) {
            throw new LookupException("bad min lat/lon");
        }

        // Scale is 2^-posBits, so posBits 12 gives 1/4096 per unit. SearchUtil.estimate multiplies
        // it by the base plus the stored offset.
        level.scale = 1.0 / (1L << posBits);

        return level;
    }

    @Override
    public Hit getWifiHit(MacAddress mac, BitReader reader) {
        for (int i = 0; i < levels.length; i++) {
            Block level = levels[i];

            long geohash;
            // With no salt, the raw MAC address is the key. Otherwise each level salts the key
            // with its own latBase and lonBase decimal strings, so one MAC gets a different key
            // per level.
            if (salt == null || salt.length() <= 0) {
                geohash = mac.getAddress();
            } else {
                // MD4 of the start of the MAC string, min lat as str, min lng as str and salt

                StringBuilder sb = new StringBuilder();
                sb.append(Long.toString(level.latBase));
                sb.append(Long.toString(level.lonBase));
                sb.append(salt);
                byte[] geohashSalt = CollectionUtils.toUtf8Bytes(sb.toString());
                geohash = hashCell(mac, geohashSalt);
            }

            // The key is passed as a point query, with target, low and high all equal. 48 is the
            // stored key width per entry.
            Estimate estimate =
                SearchUtil.estimate
                (new Query(geohash), reader, level,
                 (byte) 48);

            if (estimate == null) {
                continue;
            }

            // level found, move it to the front for later lookups

            int scaledRssi = estimate.counts[0] + 18;

            // For a b-bit second signal bin the base is 1/(3(2^b - 1)): b = 3 gives 1/21, and a
            // count of 7 then adds 7/21 to 2/12, giving 0.5. When b is 0 the division gives
            // infinity, which is returned unchanged.
            double accuracy = 1.0 / (((1L << level.rssiCounts[1]) - 1L) * 3.0);
            if (!Double.isInfinite(accuracy)) {
                double confidence = estimate.counts[1] * accuracy;
                accuracy = 2.0 / 12 + confidence;
            }

            // Shifts levels[0..i-1] up by one. The method returns immediately after, so the loop
            // never reads the shifted indices.
            SearchUtil.moveToFront(levels, i);

            return
                new Hit
                (mac, estimate.location, scaledRssi, accuracy, QualifiedLocation.Quality.HQ);
        }

        // Null when no level yields an estimate for the key.
        return null;
    }

    /**
     * This format answers no GSM, LTE, UMTS, fallback or position lookup, and the CellDatabase
     * wrappers pass the null on to their callers.
     */
    @Override
    public Observation getCellHit(GsmCellIdentity cellIdentity, BitReader reader) {
        return null;
    }

    @Override
    public Observation getBeaconHit
            (LteCellIdentity cellIdentity, long low, long high, BitReader reader)
    {
        return null;
    }

    @Override
    public Observation getTowerHit
            (UmtsCellIdentity cellIdentity, long low, long high, BitReader reader)
    {
        return null;
    }

    @Override
    public Hit getFallbackHit(MacAddress mac, BitReader reader) {
        return null;
    }

    @Override
    public Pair getPosition(MacAddress mac, BitReader reader) {
        return null;
    }

}
