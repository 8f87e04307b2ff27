/*
 * Decodes a bit-packed location tile held in a ByteBuffer and answers position lookups for wifi,
 * GSM, UMTS and LTE keys. The constructor first rejects an expired tile, then checks the 20-byte
 * digest footer against a key, then walks the tagged header sections to build block tables and up
 * to two packed indexes. Each lookup maps its key through an index to an entry number. It then
 * asks the blocks of one table, in array order, for an estimate. The block that answers is passed
 * to moveToFront, so the block arrays change between calls. Wifi lookups go through the 24-bit
 * fineIndex, and cell and beacon lookups go through the 20-bit customIndex.
 */
package com.fenbetia.wps.cache;

import com.fenbetia.spi.cell.GsmCellIdentity;
import com.fenbetia.spi.cell.LteCellIdentity;
import com.fenbetia.spi.cell.UmtsCellIdentity;
import com.fenbetia.spi.wifi.MacAddress;
import com.fenbetia.util.CollectionUtils;
import com.fenbetia.util.MathUtil;
import com.fenbetia.util.Pair;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Lookups reorder the block arrays in place, so an instance keeps mutable state from one call to
 * the next.
 */
class TileDecoder implements Locator
{
    /**
     * Block tables are stored by header tag: 0, 1 and 2 here, and 5, 6 and 7 for the custom set
     * below. A table stays null if its tag never appears, and findMatch then returns null for it.
     */
    private SearchUtil.Block[] fineEntries;
    private SearchUtil.Block[] coarseEntries;
    private SearchUtil.Block[] venueEntries;

    private SearchUtil.Block[] customFineEntries;
    private SearchUtil.Block[] customCoarseEntries;
    private SearchUtil.Block[] customVenueEntries;

    private PackedIndex fineIndex;
    private PackedIndex customIndex;

    /**
     * Each table's error step comes from spacingOf; buildFix multiplies it by counts[1] and adds
     * 1/6.
     */
    private double fineThreshold;
    private double coarseThreshold;
    private double venueThreshold;

    /**
     * These shifts are passed to findMatch as fineWrap. Each is a wrap width plus ceilLog2 of the
     * index count, with that log raised to at least 1.
     */
    private byte fineShift;
    private byte customFineShift;
    private byte customCoarseShift;
    private byte customVenueShift;

    /**
     * The order matters. readExpiry consumes the 2-byte expiry and returns the 6-byte prefix that
     * the digest covers, then verifyFooter moves the position to the footer. readHeader therefore
     * opens its own reader at offset 0.
     */
    TileDecoder(ByteBuffer buf, String authHash) throws LookupException
    {
        byte[] expires = readExpiry(buf);
        verifyFooter(buf, expires, authHash);
        readHeader(BitReader.open(buf, 0));
    }

    private static double spacingOf(SearchUtil.Block[] entries)
    {
        // An empty table gives infinite spacing, and buildFix passes that through as an infinite
        // error.
        if (entries.length <= 0) return Double.POSITIVE_INFINITY;
        // With k = rssiCounts[1], the spacing is 1/(3(2^k - 1)). For example, k = 2 gives 1/9, and
        // k = 0 divides by zero and yields infinity.
        return 1.0/(3.0*((1L <<entries[0].rssiCounts[1]) - 1));
    }

    // Shared lookup for the fine, fallback and venue tables.
    private Pair buildFix(MacAddress mac, BitReader root,
                          SearchUtil.Block[] entries, double binThreshold,
                          QualifiedLocation.Quality quality)
    {
        // Every table is searched through fineIndex and fineShift with a 24-bit wrap; only the
        // block array and the threshold differ from call to call.
        Match m = findMatch(new SearchUtil.Query(mac.getAddress()), root, entries, fineIndex, fineShift, (byte)24);
        if (m == null) return null;

        // Example: with a threshold of 1/9 and counts[1] = 3, the error is 1/6 + 1/3 = 0.5.
        int radius = 18 + m.counts[0];
        double error = Double.isInfinite(binThreshold) ? binThreshold : 1.0/6 + m.counts[1]*binThreshold;

        // offsets is null for tables read with zero offsets; only getPosition uses the second
        // element.
        return Pair.of(new Hit(mac, m.location, radius, error, quality), m.offsets);
    }

    private static Match findMatch(SearchUtil.Query query, BitReader root, SearchUtil.Block[] entries,
                                   PackedIndex index, byte fineWrap, byte coarseWrap)
    {
        // If a table's or index's tag was absent from the header, every lookup on it misses.
        if (index == null || entries == null) return null;

        // The key shifted by coarseWrap is the index search key. A negative result means the index
        // has no entry for that key.
        int entry = index.search(SearchUtil.unsignedShift(query.target, coarseWrap), root);
        if (entry < 0) return null;

        SearchUtil.Query q2 = new SearchUtil.Query(query, entry, coarseWrap);
        // Blocks are tried in array order, and the first non-null estimate wins.
        for (int i=0; i<entries.length; i++) {
            SearchUtil.Estimate est = SearchUtil.estimate(q2, root, entries[i], fineWrap);
            if (est != null) {
                // The offsets are read before moveToFront, since slot i may hold a different block
                // once the array is reordered.
                long[] offsets = entries[i].offsets;
                SearchUtil.moveToFront(entries, i);
                return new Match(est, offsets);
            }
        }
        return null;
    }

    private void readHeader(BitReader reader) throws LookupException
    {
        // Reads the 32-bit word 160 bits (the 20-byte footer) before the current position, then
        // steps back by that offset to reach the start of the header.
        reader.skipBits(-BitReader.toOffset(SearchUtil.toInt(reader.at(reader.position()).offset(-160).readUnsigned(32))));

        // This cursor is shared by all sections. Every table and every skipped section advances it
        // in header order, which keeps each entry aligned with its stored data.
        BitReader offsetList = reader.slice(0, 48);
        boolean needsIndex = false;
        boolean needsCustomIndex = false;
        while (reader.hasMore()) {
            // Each section starts with a 5-bit tag. The asserts reject a repeated table tag only
            // when assertions are enabled.
            switch (reader.readBits(5)) {
            case 0:
                assert fineEntries == null;
                fineEntries = readEntries(reader, offsetList, 2, 0, 15);
                fineThreshold = spacingOf(fineEntries);
                needsIndex = true;
                break;
            case 1:
                assert coarseEntries == null;
                coarseEntries = readEntries(reader, offsetList, 2, 0, 15);
                coarseThreshold = spacingOf(coarseEntries);
                needsIndex = true;
                break;
            case 2:
                assert venueEntries == null;
                // Venue tables require at least one offset per entry, because getPosition reads
                // offsets[0].
                venueEntries = readEntries(reader, offsetList, 2, 1, 15);
                venueThreshold = spacingOf(venueEntries);
                needsIndex = true;
                break;
            case 5:
                assert customFineEntries == null;
                // Custom tables keep no histogram slots and use a base precision of 11 instead of
                // 15.
                customFineEntries = readEntries(reader, offsetList, 0, 0, 11);
                needsCustomIndex = true;
                break;
            case 6:
                assert customCoarseEntries == null;
                customCoarseEntries = readEntries(reader, offsetList, 0, 0, 11);
                needsCustomIndex = true;
                break;
            case 7:
                assert customVenueEntries == null;
                customVenueEntries = readEntries(reader, offsetList, 0, 0, 11);
                needsCustomIndex = true;
                break;
            case 3:
            case 4:
                // Tags 3 and 4 carry no table that is kept, but they still require the standard
                // index.
                needsIndex = true;
                // fall through
            default:
                // Other sections are skipped by reading the same leading fields as readEntries.
                // offsetList is then advanced by each 24-bit byte length, so later tables stay in
                // step.
                reader.readBits(2);
                readPrefix(reader, 0);
                for (int i=0, limit=reader.readBits(24); i<limit; i++) {
                    offsetList.skipBits(reader.readBits(24) *8L);
                }
                break;
            }
        }
        // After the sections, the trailing 32-bit word gives a backward offset to the start of the
        // packed indexes.
        reader.skipBits(-BitReader.toOffset(SearchUtil.toInt(reader.tail().readUnsigned(32))));

        if (needsIndex) {
            fineIndex = new PackedIndex((byte)24, reader);
            // Example: 1000 index entries give ceilLog2 = 10 and a shift of 34. A single entry
            // gives 0, which is raised to 1, for a shift of 25.
            fineShift = (byte)(24 + Math.max(1, MathUtil.ceilLog2(fineIndex.getCount())));
        }
        if (needsCustomIndex) {
            // The custom shifts add 32, 44 and 28, the same wrap widths that getCellHit,
            // getTowerHit and getBeaconHit pass to findMatch.
            customIndex = new PackedIndex((byte)20, reader);
            int shift = Math.max(1, MathUtil.ceilLog2(customIndex.getCount()));
            if (customFineEntries  != null) customFineShift   = (byte)(32 + shift);
            if (customCoarseEntries != null) customCoarseShift = (byte)(44 + shift);
            if (customVenueEntries  != null) customVenueShift  = (byte)(28 + shift);
        }
    }

    /**
     * The last 20 bytes are 4 codec bytes followed by a 16-byte MD4 over the tile prefix, the
     * codec bytes and the UTF-8 key. Any mismatch rejects the tile.
     */
    private static void verifyFooter(ByteBuffer buf, byte[] tilePrefix, String key) throws LookupException
    {
        ((Buffer) buf).position(buf.limit() - 20);
        byte[] codec = new byte[4];
        buf.get(codec);
        byte[] expectedMd5 = new Md4Digest()
            .update(tilePrefix)
            .update(codec)
            .update(CollectionUtils.toUtf8Bytes(key))
            .digest();
        byte[] actualMd5 = new byte[expectedMd5.length];
        buf.get(actualMd5);
        if (!Arrays.equals(actualMd5, expectedMd5)) throw new LookupException("bad footer");
    }

    private static byte[] readPrefix(BitReader reader, int n)
    {
        // The 3-bit count allows 0 to 7 five-bit values. The array is zero-padded up to n, so
        // callers can index below n even when fewer values were stored; for example, count 1 with
        // n = 2 gives {v, 0}.
        int count = reader.readBits(3);
        byte[] prefix = new byte[Math.max(count, n)];
        for (int i=0; i<count; i++) prefix[i] = reader.readByte(5);
        reader.alignToByte();
        return prefix;
    }

    private static byte[] readExpiry(ByteBuffer buf) throws LookupException
    {
        // The expiry is an unsigned day number counted from the Unix epoch. 0xFFFF means the tile
        // never expires, and otherwise the tile stays valid through the expiry day itself.
        int expires = buf.getShort() & 0xFFFF;
        if (expires != 0xFFFF && (System.currentTimeMillis()/86400000) > expires) {
            throw new LookupException("tile is expired");
        }

        // The 6 bytes returned here are the prefix that verifyFooter hashes.
        byte[] tilePrefix = new byte[6];
        ((Buffer) buf).reset();
        ((Buffer) buf).position(buf.position());
        buf.get(tilePrefix);
        return tilePrefix;
    }

    private static SearchUtil.Block[] readEntries(BitReader reader, BitReader offsetList, int n, int minLong, int base) throws LookupException
    {
        // A 2-bit count of the 64-bit offsets stored per entry, from 0 to 3.
        int offsets = reader.readBits(2);
        if (offsets < minLong) throw new LookupException("too few custom fields");
        // All entries of one table share this single histogram array.
        byte[] histogram = readPrefix(reader, n);

        // A 24-bit entry count, followed by one 24-bit byte length per entry that advances
        // offsetList before that entry is read.
        SearchUtil.Block[] entries = new SearchUtil.Block[reader.readBits(24)];
        for (int i=0; i<entries.length; i++) {
            entries[i] = readEntry(offsetList.skipBits(reader.readBits(24) *8L), offsets, histogram, base);
        }
        return entries;
    }

    private static SearchUtil.Block readEntry(BitReader reader, int offsets, byte[] histogram, int base) throws LookupException
    {
        SearchUtil.Block result = new SearchUtil.Block();
        // Example: base 15 and a stored 3 give lgPrecision 18, so latBase spans 26 bits, lonBase
        // spans 27 bits and scale is 2^-18.
        int lgPrecision = base + SearchUtil.checkPositive(reader.readByte(3));
        result.latBase = reader.readSigned(lgPrecision + MathUtil.ceilLog2(180));
        result.lonBase = reader.readSigned(lgPrecision + MathUtil.ceilLog2(360));
        result.latBits = SearchUtil.checkPositive(reader.readByte(5));
        result.lonBits = SearchUtil.checkPositive(reader.readByte(5));
        reader.alignToByte();
        result.count = SearchUtil.toInt(reader.readLong());
        // With zero offsets, the array stays null.
        if (offsets > 0) {
            result.offsets = new long[offsets];
            for (int i=0; i<result.offsets.length; i++) result.offsets[i] = reader.readLong();
        }
        result.startA = BitReader.decodeZigzag(reader.readStartA());
        result.startB = BitReader.decodeZigzag(reader.readStartB());
        // A zero base on both axes rejects the whole tile.
        if (result.latBase == 0 && result.lonBase == 0) throw new LookupException("bad min lat/lon");

        result.rssiCounts = histogram;
        result.scale = 1.0/(1L << lgPrecision);
        return result;
    }

    // Lookup in the fine table.
    @Override
    public Hit getWifiHit(MacAddress mac, BitReader root)
    {
        // The pair's offsets are dropped.
        Pair result = buildFix(mac, root, fineEntries, fineThreshold, QualifiedLocation.Quality.HQ);
        return result == null ? null : (Hit)result.first;
    }

    // Lookup in the custom fine table.
    @Override
    public Observation getCellHit(GsmCellIdentity mac, BitReader root)
    {
        // Cell keys use toLong with no accuracy or count, and the result carries only a location.
        Match m = findMatch(new SearchUtil.Query(mac.toLong()), root, customFineEntries, customIndex, customFineShift, (byte)32);
        if (m == null) return null;

        return new Observation(mac, m.location, null, null, null, QualifiedLocation.Quality.HQ);
    }

    // Lookup in the custom venue table.
    @Override
    public Observation getBeaconHit(LteCellIdentity mac, long accuracy, long count, BitReader root)
    {
        Match m = findMatch(new SearchUtil.Query(mac.getDefaultKey(), accuracy, count), root, customVenueEntries, customIndex, customVenueShift, (byte)28);
        if (m == null) return null;

        return new Observation(mac, m.location, QualifiedLocation.Quality.HQ, m.delta);
    }

    // Lookup in the custom coarse table.
    @Override
    public Observation getTowerHit(UmtsCellIdentity mac, long accuracy, long count, BitReader root)
    {
        Match m = findMatch(new SearchUtil.Query(mac.getDefaultKey(), accuracy, count), root, customCoarseEntries, customIndex, customCoarseShift, (byte)44);
        if (m == null) return null;

        return new Observation(mac, m.location, QualifiedLocation.Quality.HQ, m.delta);
    }

    // Lookup in the coarse table.
    @Override
    public Hit getFallbackHit(MacAddress mac, BitReader root)
    {
        // Coarse hits are labelled USER rather than HQ.
        Pair result = buildFix(mac, root, coarseEntries, coarseThreshold, QualifiedLocation.Quality.USER);
        return result == null ? null : (Hit)result.first;
    }

    // Lookup in the venue table; pairs the hit with the first stored offset of the entry.
    @Override
    public Pair getPosition(MacAddress mac, BitReader root) throws LookupException
    {
        Pair result = buildFix(mac, root, venueEntries, venueThreshold, QualifiedLocation.Quality.VENUE);
        // Venue entries were read with minLong 1, so index 0 exists; toInt narrows it to an int.
        return result == null ? null : Pair.of(result.first, SearchUtil.toInt(((long[])result.second)[0]));
    }

    /**
     * Holds an estimate together with the offsets of the block that produced it.
     */
    private static final class Match extends SearchUtil.Estimate
    {
        final long[] offsets; // offsets stored with the matched block

        Match(SearchUtil.Estimate est, long[] offsets)
        {
            super(est);
            this.offsets = offsets;
        }
    }
}
