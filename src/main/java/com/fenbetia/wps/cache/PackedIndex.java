package com.fenbetia.wps.cache;

import com.fenbetia.util.MathUtil;

/**
 * A byte-aligned count followed by a table of fixed-width ids, read through a BitReader.
 */
class PackedIndex {
  private final int count;
  private final int table;
  private final byte bitsPerId;

  /**
   * Prepares a packed index for querying.
   *
   * @param bitsPerId number of bits in a packed id.
   * @param buffer bit reader positioned at the first byte of the packed index structure.
   */
  PackedIndex(byte bitsPerId, BitReader buffer) {
    if (bitsPerId <= 0 || bitsPerId >= Integer.SIZE) {
      throw new IllegalArgumentException("bitsPerID must be in range (0, 32)");
    }
    this.bitsPerId = bitsPerId;
    // The count width rounds bitsPerId up to whole bytes, e.g. 20 bits gives a 3-byte count.
    count = buffer.readBits(MathUtil.ceilDiv(bitsPerId, 8) * 8);
    table = BitReader.byteOffset(buffer.position());
    // Leaves the reader byte-aligned just after the table. The long multiplication keeps large
    // tables from overflowing int.
    buffer.seek(count * (long) bitsPerId).align(); // skip the table
  }

  /**
   * @return number of items in the index.
   */
  int getCount() {
    return count;
  }

  /**
   * Searches the packed index for the specified key using binary search.
   *
   * @param key needle
   * @param buffer reader for this index
   *
   * @return position of the key in the index starting 0 for the first element, or -1 if the key
   *         is not in the index.
   */
  int search(int key, BitReader buffer) {
    buffer.load(BitReader.bufferAt(table), (long) count * bitsPerId);
    // Requires ids in ascending order. With duplicate ids, any matching position may be returned.
    for (int from = 0, limit = count - 1; from <= limit;) {
      int offset = (limit + from) / 2;
      int current = buffer.view().seek(offset * (long) bitsPerId).readBits(bitsPerId);
      if (key < current) {
        limit = offset - 1;
      } else if (key > current) {
        from = offset + 1;
      } else { // key == current
        return offset;
      }
    }
    return -1;
  }
}
