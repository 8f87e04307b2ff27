package com.fenbetia.wps.cache;

import java.nio.ByteBuffer;

/**
 * Reads bit fields from a tile buffer, most significant bit first. Positions are absolute bit
 * offsets from the start of the buffer; a window [start, limit) bounds hasMore() and remaining().
 * The moves (offset, skip, seek, skipBits, align) change this reader and return it, while at, jump,
 * slice, tail and view return a new reader over the same buffer and window.
 */
final class BitReader {
    /**
     * A WPS3 tile ends in a 32-bit index span, 4 codec bytes and a 16-byte digest; open() leaves
     * them out of the window, so the header sections end where the window does.
     */
    private static final long TRAILER_BITS = 192;

    private final ByteBuffer buffer;
    private long start;  // first bit of the window
    private long limit;  // first bit past the window
    private long pos;  // absolute bit position of the next read

    private BitReader(ByteBuffer buffer, long start, long limit, long pos) {
        this.buffer = buffer;
        this.start = start;
        this.limit = limit;
        this.pos = pos;
    }

    /**
     * Reader over a WPS3 tile body, positioned offset bits past the buffer's position.
     */
    static BitReader open(ByteBuffer buffer, int offset) {
        return new BitReader(buffer, 0, toBits(buffer.limit()) - TRAILER_BITS,
                             toBits(buffer.position()) + offset);
    }

    /**
     * Reader over the whole buffer, positioned at the given bit.
     */
    static BitReader fromBuffer(ByteBuffer buffer, long position) {
        return new BitReader(buffer, 0, toBits(buffer.limit()), position);
    }

    static long toOffset(int bytes) {
        return toBits(bytes);
    }

    static long toBits(long bytes) {
        return bytes * Byte.SIZE;
    }

    static long toBytesCeil(long bits) {
        return (bits + Byte.SIZE - 1) / Byte.SIZE;
    }

    static int toBytes(long bits) {
        return (int) (bits / Byte.SIZE);
    }

    static int byteOffset(long bits) {
        return toBytes(bits);
    }

    static long bufferAt(int bytes) {
        return toBits(bytes);
    }

    /**
     * Example: 0 gives 0, 1 gives -1, 2 gives 1, 3 gives -2.
     */
    static int decodeZigzag(long value) {
        return (int) ((value >>> 1) ^ -(value & 1));
    }

    long position() {
        return pos;
    }

    long remaining() {
        return limit - pos;
    }

    long size() {
        return limit;
    }

    boolean hasMore() {
        return pos < limit;
    }

    boolean hasRemaining() {
        return hasMore();
    }

    BitReader offset(long bits) {
        pos += bits;
        return this;
    }

    BitReader skipBits(long bits) {
        return offset(bits);
    }

    BitReader skip(long bits) {
        return offset(bits);
    }

    BitReader seek(long bits) {
        return offset(bits);
    }

    BitReader align() {
        pos = toBits(toBytesCeil(pos));
        return this;
    }

    void alignToByte() {
        align();
    }

    BitReader at(long position) {
        return new BitReader(buffer, start, limit, position);
    }

    BitReader jump(long bits) {
        return at(pos + bits);
    }

    BitReader slice(long base, long bits) {
        return at(base + bits);
    }

    /**
     * A reader at the end of the window, for what follows it.
     */
    BitReader tail() {
        return at(limit);
    }

    BitReader view() {
        return at(pos);
    }

    void setRegion(long startBit, long lengthBits) {
        start = startBit;
        limit = startBit + lengthBits;
        pos = startBit;
    }

    void setWindow(long startBit, long lengthBits) {
        setRegion(startBit, lengthBits);
    }

    void load(long startBit, long lengthBits) {
        setRegion(startBit, lengthBits);
    }

    /**
     * Reads up to 64 bits as an unsigned big-endian value.
     */
    long readLong(int bits) {
        long value = 0;
        while (bits > 0) {
            int used = (int) (pos & 7);
            int take = Math.min(bits, Byte.SIZE - used);
            int current = buffer.get(toBytes(pos)) & 0xFF;
            value = (value << take) | ((current >>> (Byte.SIZE - used - take)) & ((1 << take) - 1));
            pos += take;
            bits -= take;
        }
        return value;
    }

    long readLong() {
        return readLong(Long.SIZE);
    }

    long readUnsigned(int bits) {
        return readLong(bits);
    }

    int readBits(int bits) {
        return (int) readLong(bits);
    }

    int readInt(int bits) {
        return (int) readLong(bits);
    }

    byte readByte(int bits) {
        return (byte) readLong(bits);
    }

    /**
     * Two's complement: 3 bits 111 give -1.
     */
    int readSigned(int bits) {
        return (int) ((readLong(bits) << (Long.SIZE - bits)) >> (Long.SIZE - bits));
    }

    /**
     * Bytes of 7 payload bits, least significant group first; a set high bit means another byte
     * follows.
     */
    long readVarLong() {
        long value = 0;
        for (int shift = 0;; shift += 7) {
            int group = readBits(Byte.SIZE);
            value |= (long) (group & 0x7F) << shift;
            if ((group & 0x80) == 0) {
                return value;
            }
        }
    }

    long readStartA() {
        return readVarLong();
    }

    long readStartB() {
        return readVarLong();
    }
}
