/*
 * Memory-maps a location database file, chooses a format decoder from its four magic bytes, and
 * forwards Wi-Fi and GSM, LTE and UMTS cell lookups to that decoder along with a BitReader over
 * the same mapping. load must run before any find or getPosition call. Each lookup turns a
 * RuntimeException raised while decoding the buffer into a logged LookupException. isLoaded
 * depends only on reader, which clear drops while the chosen decoder is kept.
 */
package com.fenbetia.wps.cache;

import com.fenbetia.spi.cell.GsmCellIdentity;
import com.fenbetia.spi.cell.LteCellIdentity;
import com.fenbetia.spi.cell.UmtsCellIdentity;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.wifi.MacAddress;
import com.fenbetia.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * This class contains a geo-indexed container for known cells. The container is a binary file
 * that is designed to be queried without reading the entire file into memory.
 */

public final class CellDatabase extends LocationDatabase {
    /**
     * Fixed at true, so every !assertionsOff guard below is false and the isLoaded and isDirect
     * checks never run.
     */
    private final static boolean assertionsOff = true;

    private final Logger log = Logger.getLogger(CellDatabase.class);

    private final String dbName;
    private final String filePath;
    private BitReader reader;
    /**
     * Set once by readFormat and kept across clear, so a later load reuses it instead of checking
     * the format again.
     */
    private Locator index;

    CellDatabase(String dbName, String filePath) {
        this.dbName = dbName;
        this.filePath = filePath;
    }

    // The following magic numbers determine the format of the spatial index
    // file. This number is placed in the first four bytes of the file.
    private final static byte[] MAGIC_V2 = new byte[]{ 'W', 'P', 'S', '2' };
    private final static byte[] MAGIC_V3 = new byte[]{ 'W', 'P', 'S', '3' };

    /**
     * Reads the first four bytes: WPS2 builds a SpatialIndexV2 and WPS3 a TileDecoder, each given
     * dbName, which SpatialIndexV2 uses as its salt. Buffer underflow and decoder runtime errors
     * become LookupException, and any other magic is rejected as unsupported.
     */
    private Locator readFormat(ByteBuffer buf) throws LookupException {
        byte[] magic = new byte[MAGIC_V3.length];
        try {
            buf.get(magic);
            if (Arrays.equals(magic, MAGIC_V2)) {
                return new SpatialIndexV2(buf, dbName);
            } else if (Arrays.equals(magic, MAGIC_V3)) {
                return new TileDecoder(buf, dbName);
            }
        }
        catch (RuntimeException exc) {
            log.d("buffer error", exc);

            throw new LookupException("problem checking file format");
        }

        throw new LookupException("unsupported format");
    }

    @Override
    public Hit findWifiHit(MacAddress mac) throws LookupException {
        if (!assertionsOff && !isLoaded()) {
            throw new AssertionError();
        }

        // Runtime errors from decoding the mapped buffer are logged and rethrown as a
        // LookupException naming the MAC, so callers see a single failure type.
        try {
            return index.getWifiHit(mac, reader);
        }
        catch (RuntimeException exc) {
            log.d("buffer error", exc);

            throw new LookupException("AP lookup failed for " + mac.toString());
        }
    }

    @Override
    public Observation findCellHit(GsmCellIdentity cellIdentity) throws LookupException {
        if (!assertionsOff && !isLoaded()) {
            throw new AssertionError();
        }

        try {
            return index.getCellHit(cellIdentity, reader);
        }
        catch (RuntimeException exc) {
            log.d("buffer error", exc);

            throw new LookupException("GSM tower lookup failed for " + cellIdentity.toString());
        }
    }

    @Override
    public Observation findBeaconHit(LteCellIdentity cellIdentity, int maxRegionSize)
            throws LookupException
    {
        if (!assertionsOff && !isLoaded()) {
            throw new AssertionError();
        }

        try {
            // The locator's bounds come from the identity's getKey called with the negated and the
            // positive maxRegionSize.
            return
                index.getBeaconHit
                (cellIdentity, cellIdentity.getKey(-maxRegionSize),
                 cellIdentity.getKey(maxRegionSize), reader);
        }
        catch (RuntimeException exc) {
            log.d("buffer error", exc);

            throw new LookupException("LTE tower lookup failed for " + cellIdentity.toString());
        }
    }

    @Override
    public Observation findTowerHit(UmtsCellIdentity cellIdentity, int maxRegionSize)
            throws LookupException
    {
        if (!assertionsOff && !isLoaded()) {
            throw new AssertionError();
        }

        try {
            return
                index.getTowerHit
                (cellIdentity, cellIdentity.getKey(-maxRegionSize),
                 cellIdentity.getKey(maxRegionSize), reader);
        }
        catch (RuntimeException exc) {
            log.d("buffer error", exc);

            throw new LookupException("UMTS tower lookup failed for " + cellIdentity.toString());
        }
    }

    @Override
    protected LocationDatabase open(String dbName, String filePath) {
        return new CellDatabase(dbName, filePath);
    }

    @Override
    public void load() throws IOException {
        if (isLoaded()) {
            return;
        }

        FileChannel channel = null;
        RandomAccessFile data = null;
        ByteBuffer buf;

        try {
            data = new RandomAccessFile(new File(filePath), "r");
            channel = data.getChannel();

            long len = channel.size();

            // Maps the whole file read-only as little-endian. toInt throws LookupException for
            // files longer than Integer.MAX_VALUE bytes. The mapping stays valid after the file
            // and channel are closed below.
            buf = channel.map(FileChannel.MapMode.READ_ONLY, 0L,
                              SearchUtil.toInt(len)).order(ByteOrder.LITTLE_ENDIAN);

            // mark the start of the file so that the format readers can reset to it
            ((Buffer) buf).mark();

            if (!assertionsOff && !buf.isDirect()) {
                throw new AssertionError();
            }
        } finally {
            if (data != null) {
                try {
                    // A failure to close the file is only logged, but an IOException from
                    // channel.close propagates out of load.
                    data.close();
                } catch (IOException e1) {
                    log.e("problem closing file");
                }
            }

            if (channel != null) {
                channel.close();
            }
        }

        // The decoder is built before reader is assigned, so if readFormat throws, reader stays
        // null and isLoaded stays false.
        if (index == null) {
            index = readFormat(buf);
        }

        this.reader = BitReader.fromBuffer(buf, 0L);
    }

    @Override
    public Hit findWifiFallback(MacAddress mac) throws LookupException {
        if (!assertionsOff && !isLoaded()) {
            throw new AssertionError();
        }

        try {
            return index.getFallbackHit(mac, reader);
        }
        catch (RuntimeException exc) {
            log.d("buffer error", exc);

            throw new LookupException("user AP lookup failed for " + mac.toString());
        }
    }

    @Override
    public void clear() {
        // Only reader is dropped. The next load maps the file again but skips format detection
        // because index is still set.
        reader = null;
    }

    @Override
    public Pair getPosition(MacAddress mac) throws LookupException {
        if (!assertionsOff && !isLoaded()) {
            throw new AssertionError();
        }

        try {
            return index.getPosition(mac, reader);
        }
        catch (RuntimeException exc) {
            log.d("buffer error", exc);

            throw new LookupException("venue AP lookup failed for " + mac.toString());
        }
    }

    @Override
    public boolean isLoaded() {
        return reader != null;
    }

    @Override
    public String toString() {
        return filePath;
    }
}
