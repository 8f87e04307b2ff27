/*
 * Computes MD4 over streamed input: callers feed bytes with update() any number of times, then
 * call digest() once. state holds the four chaining words, bitCount the total input length, and
 * buffer the bytes that do not yet fill a 64-byte block. processBlock folds each complete block
 * into state. digest() pushes padding and the length through update(), so it changes the object
 * and later calls continue from the padded state.
 */
package com.fenbetia.wps.cache;

/**
 * Incremental MD4 digest over 64-byte blocks, with three rounds of sixteen steps per block. update()
 * buffers partial blocks; digest() pads, appends the bit length and returns the 16-byte state.
 */
public final class Md4Digest {
  /**
   * Being true, every guard of the form !assertionsOff && ... evaluates to false, so the checks
   * below never throw.
   */
  private static final boolean assertionsOff = true;
  private int[] state = new int[4]; // current state
  private long bitCount; // the number of bits processed
  private byte[] buffer = new byte[64]; // next 64 bytes to be summed

  public Md4Digest() {
    // Standard MD4 initial chaining words.
    state[0] = 0x67452301;
    state[1] = 0xefcdab89;
    state[2] = 0x98badcfe;
    state[3] = 0x10325476;
    bitCount = 0;
  }

  private static final int rotateLeft(int unsignedInt, int shift) {
    if (!assertionsOff && (shift < 0 || shift > 32)) {
      throw new AssertionError();
    }

    // A shift of 32 returns the value unchanged, as a full rotation would; rotateLeft(0x80000001,
    // 1) gives 0x00000003.
    return (unsignedInt == 0 || shift == 0 || shift == Integer.SIZE) ? unsignedInt
        : unsignedInt << shift | (unsignedInt >>> Integer.SIZE - shift);
  }

  /**
   * Writes num as eight bytes, low byte first; a bit count of 80 becomes 0x50 followed by seven
   * zero bytes.
   */
  private static void encodeLength(byte[] buf, long num) {
    if (!assertionsOff && buf.length < Long.SIZE / Byte.SIZE) {
      throw new AssertionError();
    }

    // buf [low]
    // buf[0] = low byte of num.
    buf[0] = (byte) (num & 0xff);
    // buf[1] = byte of num >> 8.
    buf[1] = (byte) (num >> 8 & 0xff);
    // buf[2] = byte of num >> 16.
    buf[2] = (byte) (num >> 16 & 0xff);
    // buf[3] = byte of num >> 24.
    buf[3] = (byte) (num >> 24 & 0xff);
    buf[4] = (byte) (num >> 32 & 0xff);
    buf[5] = (byte) (num >> 40 & 0xff);
    buf[6] = (byte) (num >> 48 & 0xff);
    // buf [high]
    buf[7] = (byte) (num >> 56 & 0xff);
  }

  /**
   * Serialises the first nBytes / 4 words low byte first, the byte order of the digest() output.
   */
  private static void encodeWords(byte[] buf, int[] words, int nBytes) {
    if (!assertionsOff && nBytes % 4 != 0) {
      throw new AssertionError();
    }
    if (!assertionsOff && words.length < nBytes / 4) {
      throw new AssertionError();
    }
    if (!assertionsOff && buf.length < nBytes) {
      throw new AssertionError();
    }

    int j = 0;
    for (int i = 0; i < nBytes; i += Integer.SIZE / Byte.SIZE) {
      buf[i] = (byte) (words[j] & 0xff);
      buf[i + 1] = (byte) (words[j] >> 8 & 0xff);
      buf[i + 2] = (byte) (words[j] >> 16 & 0xff);
      buf[i + 3] = (byte) (words[j] >> 24 & 0xff);
      j++;
    }
  }

  private static void decodeWords(int[] words, byte[] buf, int nBytes) {
    if (!assertionsOff && nBytes % 4 != 0) {
      throw new AssertionError();
    }
    if (!assertionsOff && words.length < nBytes / 4) {
      throw new AssertionError();
    }
    if (!assertionsOff && buf.length < nBytes) {
      throw new AssertionError();
    }

    int j = 0;
    for (int i = 0; i < nBytes; i += Integer.SIZE / Byte.SIZE) {
      // The masks strip the sign extension of Java bytes: (byte) 0x80 shifted left by 8 is
      // 0xFFFF8000, and & 0xff00 keeps only 0x8000.
      words[j] = buf[i] & 0xff | buf[i + 1] << 8 & 0xff00 | buf[i + 2] << 16 & 0xff0000
          | buf[i + 3] << 24 & 0xff000000;
      j++;
    }
  }

  // bitwise: x ? y : z
  private static final int choose(int x, int y, int z) {
    // With x = 0b1100, y = 0b1010 and z = 0b0110, the high bits come from y and the low bits from
    // z, giving 0b1010.
    return z & ~x | y & x;
  }

  private static final int round1(int a, int b, int c, int d, int x, int s) {
    return rotateLeft(a + choose(b, c, d) + x, s);
  }

  // bitwise majority of x, y and z
  private static final int majority(int x, int y, int z) {
    // 0b110, 0b101 and 0b011 give 0b111, since each bit is set in two of the three inputs.
    return x & y | y & z | x & z;
  }

  private static final int round2(int a, int b, int c, int d, int x, int s) {
    // Rounds two and three add a fixed constant at every step; round one adds none.
    return rotateLeft(a + majority(b, c, d) + x + 0x5a827999, s);
  }

  // if (x ^ y ^ z)
  // +---+---+---+---+
  // | x | y | z |x^y|
  // +---+---+---+---+
  // | 0 | 0 | 0 | 0 |
  // | 0 | 0 | 1 | 1 |
  // | 0 | 1 | 0 | 1 |
  // | 0 | 1 | 1 | 0 |
  // | 1 | 0 | 0 | 1 |
  // | 1 | 0 | 1 | 0 |
  // | 1 | 1 | 0 | 0 |
  // | 1 | 1 | 1 | 1 |
  private static final int parity(int x, int y, int z) {
    return x ^ y ^ z;
  }

  private static final int round3(int a, int b, int c, int d, int x, int s) {
    return rotateLeft(a + parity(b, c, d) + x + 0x6ed9eba1, s);
  }

  private final void processBlock(byte[] buf, int offset) { // per 64-byte block
    if (!assertionsOff && buf.length < offset + 64) {
      throw new AssertionError();
    }

    int aa, bb, cc, dd;
    int[] state = this.state;

    aa = state[0];
    bb = state[1];
    cc = state[2];
    dd = state[3];

    int[] block = new int[16];

    // Copying out the 64 bytes lets decodeWords start at index 0, whatever the offset in the
    // caller's array.
    decodeWords(block, java.util.Arrays.copyOfRange(buf, offset, offset + 64), 64);

    /* Round 1 */
    // S11 = 3;S12 = 7;S13 = 11;S14 = 19;
    aa = round1(aa, bb, cc, dd, block[0], 3);/* 1 */
    // Each step updates one word from the other three, cycling a, d, c, b, so every register
    // changes four times per round.
    dd = round1(dd, aa, bb, cc, block[1], 7);/* 2 */
    cc = round1(cc, dd, aa, bb, block[2], 11);/* 3 */
    bb = round1(bb, cc, dd, aa, block[3], 19);/* 4 */
    aa = round1(aa, bb, cc, dd, block[4], 3);/* 5 */
    dd = round1(dd, aa, bb, cc, block[5], 7);/* 6 */
    cc = round1(cc, dd, aa, bb, block[6], 11);/* 7 */
    bb = round1(bb, cc, dd, aa, block[7], 19);/* 8 */
    aa = round1(aa, bb, cc, dd, block[8], 3);/* 9 */
    dd = round1(dd, aa, bb, cc, block[9], 7);/* 10 */
    cc = round1(cc, dd, aa, bb, block[10], 11);/* 11 */
    bb = round1(bb, cc, dd, aa, block[11], 19);/* 12 */
    aa = round1(aa, bb, cc, dd, block[12], 3);/* 13 */
    dd = round1(dd, aa, bb, cc, block[13], 7);/* 14 */
    cc = round1(cc, dd, aa, bb, block[14], 11);/* 15 */
    bb = round1(bb, cc, dd, aa, block[15], 19);/* 16 */

    /* Round 2 */
    // S21 = 3;S22 = 5;S23 = 9;S24 = 13;
    aa = round2(aa, bb, cc, dd, block[0], 3);/* 17 */
    // Round two reads the block column-wise: words 0, 4, 8, 12, then 1, 5, 9, 13, and so on.
    dd = round2(dd, aa, bb, cc, block[4], 5);/* 18 */
    cc = round2(cc, dd, aa, bb, block[8], 9);/* 19 */
    bb = round2(bb, cc, dd, aa, block[12], 13);/* 20 */
    aa = round2(aa, bb, cc, dd, block[1], 3);/* 21 */
    dd = round2(dd, aa, bb, cc, block[5], 5);/* 22 */
    cc = round2(cc, dd, aa, bb, block[9], 9);/* 23 */
    bb = round2(bb, cc, dd, aa, block[13], 13);/* 24 */
    aa = round2(aa, bb, cc, dd, block[2], 3);/* 25 */
    dd = round2(dd, aa, bb, cc, block[6], 5);/* 26 */
    cc = round2(cc, dd, aa, bb, block[10], 9);/* 27 */
    bb = round2(bb, cc, dd, aa, block[14], 13);/* 28 */
    aa = round2(aa, bb, cc, dd, block[3], 3);/* 29 */
    dd = round2(dd, aa, bb, cc, block[7], 5);/* 30 */
    cc = round2(cc, dd, aa, bb, block[11], 9);/* 31 */
    bb = round2(bb, cc, dd, aa, block[15], 13);/* 32 */

    /* Round 3 */
    // S31 = 3;S32 = 9;S33 = 11;S34 = 15;
    aa = round3(aa, bb, cc, dd, block[0], 3); /* 33 */
    // Round three visits words in bit-reversed index order: 0, 8, 4, 12, 2, 10, 6, 14, then the
    // odd ones.
    dd = round3(dd, aa, bb, cc, block[8], 9); /* 34 */
    cc = round3(cc, dd, aa, bb, block[4], 11); /* 35 */
    bb = round3(bb, cc, dd, aa, block[12], 15); /* 36 */
    aa = round3(aa, bb, cc, dd, block[2], 3); /* 37 */
    dd = round3(dd, aa, bb, cc, block[10], 9); /* 38 */
    cc = round3(cc, dd, aa, bb, block[6], 11); /* 39 */
    bb = round3(bb, cc, dd, aa, block[14], 15); /* 40 */
    aa = round3(aa, bb, cc, dd, block[1], 3); /* 41 */
    dd = round3(dd, aa, bb, cc, block[9], 9); /* 42 */
    cc = round3(cc, dd, aa, bb, block[5], 11); /* 43 */
    bb = round3(bb, cc, dd, aa, block[13], 15); /* 44 */
    aa = round3(aa, bb, cc, dd, block[3], 3); /* 45 */
    dd = round3(dd, aa, bb, cc, block[11], 9); /* 46 */
    cc = round3(cc, dd, aa, bb, block[7], 11); /* 47 */
    bb = round3(bb, cc, dd, aa, block[15], 15); /* 48 */

    // Adding the block result to the previous state, rather than replacing it, chains each block
    // into the next.
    state[0] += aa;
    state[1] += bb;
    state[2] += cc;
    state[3] += dd;
  }

  public Md4Digest update(byte[] buffer, int length) {
    // Bytes already buffered, taken from the length counted so far: after 10 bytes bitCount is 80
    // and index is 10.
    long index = bitCount >> 3 & 0x3f;

    bitCount += length << 3;

    int partLen = 64 - (int) index;

    int i = 0;

    // With index 10 and length 100, partLen is 54. Those 54 bytes complete the buffered block and
    // it is processed. The loop finds no further full block starting at 54, and the last 46 bytes
    // are buffered from index 0.
    if (length >= partLen) {

      System.arraycopy(buffer, 0, this.buffer, (int) index, partLen);

      processBlock(this.buffer, 0);

      // Whole blocks are hashed straight from the caller's array, without passing through
      // this.buffer.
      for (i = partLen; i + 63 < length; i += 64) {
        processBlock(buffer, i);
      }

      index = 0;
    }

    // When length < partLen, i stays 0 and all the input is appended after the bytes already
    // buffered.
    System.arraycopy(buffer, i, this.buffer, (int) index, length - i);

    return this;
  }

  public Md4Digest update(byte[] buffer) {
    update(buffer, buffer.length);
    return this;
  }

  public byte[] digest() {
    byte[] buf = new byte[Long.SIZE / Byte.SIZE];
    // The length is captured before padding, because the padding update() calls advance bitCount.
    encodeLength(buf, bitCount);

    int index = (int) (bitCount >> 3 & 0x3f);
    /* Pad out to 56 mod 64 */
    int padLen = (index < 56) ? 56 - index : 120 - index;
    // Index 10 pads 46 bytes to reach 56; index 60 pads 60 bytes to reach 120, which is 56 in the
    // next block, leaving 8 bytes for the length.
    update(PADDING, padLen);

    /* Append length (before padding) */
    update(buf, Long.SIZE / Byte.SIZE);

    /* Store state in digest */
    byte[] out = new byte[Integer.SIZE * state.length / Byte.SIZE];
    // State words are emitted low byte first, giving the 16-byte result.
    encodeWords(out, state, out.length);
    return out;
  }

  /**
   * A single 0x80 byte followed by zeros; padLen is always between 1 and 64, so it never reads
   * past this array.
   */
  private static final byte[] PADDING = { (byte) 0x80, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, };
}
