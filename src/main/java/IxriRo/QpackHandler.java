/*
 * Encodes and decodes HTTP/3 header sections with QPACK prefixed integers, length-prefixed
 * strings, and static and dynamic table references. encodeHeaders turns key/value pairs into a
 * header block prefix plus field lines, and writes any table inserts to a separate encoder-stream
 * buffer. processEncoderInstructions applies the peer's encoder stream to decoderTable and reports
 * how many entries were inserted. decodeHeaders reads header blocks against that table and emits a
 * Section Acknowledgement when dynamic entries were used. setLimits must supply the local capacity
 * before decoding, since the Required Insert Count and capacity checks derive from it.
 */
package IxriRo;

import java.util.Vector;

/*** QpackHandler handles QPack low level operations */
class QpackHandler {
  private Http3Connection connection = null;
  /**
   * Passed to every string encoder; when true, strings are Huffman-coded with the H bit set, and
   * nothing here changes it from false.
   */
  private boolean huffman = false;
  private QpackTable staticTable = new QpackTable(false);
  /**
   * Entries inserted by this side's encoder; encodeHeaders reads it for indexes and for the Base.
   */
  private QpackTable encoderTable = new QpackTable(true);
  /**
   * Filled only by processEncoderInstructions from the peer's encoder stream, and read by
   * decodeHeaders.
   */
  private QpackTable decoderTable = new QpackTable(true);
  /**
   * Local limit; maxCapacity / 32 is the entry count that bounds the encoded Required Insert Count
   * when decoding.
   */
  private long maxCapacity = 0;
  private long maxStreams = 0;
  /**
   * Peer limit, used by encodeHeaders to encode the Required Insert Count.
   */
  private long remoteMaxCapacity = 0;
  private long remoteMaxStreams = 0;

  public QpackHandler(Http3Connection aConnection) {
    connection = aConnection;
  }

  /***
   * QPack Block: Header Block = Required Insert Count + Base + Data
   * 
   * @param aHeaders
   * @param aEncoderStream
   * @param aHeaderBlock
   */
  public void encodeHeaders(Vector aHeaders, AmqpBuffer aEncoderStream, AmqpBuffer aHeaderBlock) {
    AmqpBuffer instructions = new AmqpBuffer();
    AmqpBuffer fieldLines = new AmqpBuffer();
    AmqpBuffer prefix = new AmqpBuffer();
    // The Base is the encoder table's insert count at the start, so references relative to it stay
    // fixed while lines are written.
    long base = encoderTable.getInsertCount();
    long ric = 0;

    // aHeaders must hold alternating name and value strings, and an odd count fails on get(i + 1);
    // names are lowercased because HTTP/3 field names must be lowercase.
    for (int i = 0; i < aHeaders.size(); i += 2) {
      String key = ((String) aHeaders.get(i)).toLowerCase();
      String val = (String) aHeaders.get(i + 1);
      int idx;
      int key_idx = -1;
      int val_idx = -1;

      // 1. Look for : key/val-> static, dynamic, index w/ base
      idx = staticTable.indexOf(key, val);
      // An exact static match needs no dynamic entry, so it leaves the Required Insert Count
      // unchanged.
      if (idx >= 0) {
        writeIndexPrefix(fieldLines, true, idx, -1);
        continue;
      } else {
        idx = encoderTable.indexOf(key, val);
        if (idx < 0) {
          // 2. Look for : only key-> static,dynamic, index w/ base
          key_idx = staticTable.indexOfName(key);
          if (key_idx < 0)
            val_idx = encoderTable.indexOfName(key);

          // 3. Index key/val-> dyn
          if (canIndex(key, val) && encoderTable.canInsert(key, val)) {
            writeIndexedLiteral(instructions, key_idx, val_idx, key, val, huffman);
            idx = encoderTable.insert(key, val);
          }
        }

        // 4. Index val-> key/val-> static, dynamic, index w/ base
        // 5. Index key-> dyn...within passable
        // 6. Index literal key
        if (idx < 0) {
          // A dynamic name reference raises ric to that index; a static name reference or a
          // literal name does not.
          if (val_idx >= 0) {
            writeLiteralNameRef(fieldLines, false, val_idx, base, val, huffman);
            if (val_idx > ric)
              ric = val_idx;
          } else if (key_idx >= 0)
            writeLiteralNameRef(fieldLines, true, key_idx, -1, val, huffman);
          else
            writeLiteralName(fieldLines, key, val, huffman);
        } else {
          // ric ends as the largest dynamic index referenced by any line in the block.
          if (idx > ric)
            ric = idx;
          writeIndexPrefix(fieldLines, false, idx, base);
        }
      }
    }

    // With no dynamic references the prefix is two zero bytes: encoded insert count 0, then delta
    // Base 0 with the sign bit clear.
    if (ric == 0) {
      writeInteger(prefix, 0, 0, 8);
      writeInteger(prefix, 0, 0, 7);
    } else {
      long enc_ric = (ric / (2 * (remoteMaxCapacity / 32))) + 1;

      writeInteger(prefix, 0, enc_ric, 8);
      // Sign bit clear with Base - ric when Base is not below ric, else sign bit 0x80 with ric -
      // Base - 1; e.g. Base 5 and ric 7 give sign 1 and delta 1.
      if (base >= ric)
        writeInteger(prefix, 0, base - ric, 7);
      else {
        writeInteger(prefix, 128, ric - base - 1, 7);
      }
    }

    // The prefix is built after the loop because ric is known only then, yet it must precede the
    // field lines in the block.
    aEncoderStream.write(instructions.toByteArray());
    aHeaderBlock.write(prefix.toByteArray());
    aHeaderBlock.write(fieldLines.toByteArray());
  }

  /***
   * QPack Block: Header Block = Required Insert Count + Base + Data
   * 
   * @param aData
   * @param aHeaders
   * @param aStreamId
   * @param out
   */
  public void decodeHeaders(byte[] aData, Vector aHeaders, long aStreamId, AmqpBuffer out) {
    AmqpBuffer fl = new AmqpBuffer(aData);
    String val = "";
    String key = "";
    long ric = 0;
    long base = 0;
    boolean index_op = false;

    // Decode Required Insert Count
    long enc_ric = readInteger(fl, 8);
    byte bit = (byte) ((((byte) (0xFF & fl.get(fl.position()))) & 0x80) >> 7);
    // Base becomes ric + delta when the sign bit is 0 and ric - delta - 1 when it is 1; e.g. ric
    // 11, sign 1 and delta 2 give Base 8.
    long delta = readInteger(fl, 7);

    // Retrieve RIC
    long test_enc_ric = maxCapacity / 32;
    long max_ent = 2 * test_enc_ric;

    if (enc_ric == 0)
      ric = 0;
    else {
      if (enc_ric > max_ent)
        throw new ProtocolException(512, "Failed to parse RequiredInsertCount");
      else {
        // Unwraps the encoded count against the inserts received: with 10 inserts and range 256,
        // full is 138 and encoded 12 gives ric 11, while encoded 200 gives 199, which is above 138
        // but not above 256, so it is rejected.
        long full = decoderTable.totalInsertCount + test_enc_ric;
        ric = (full / max_ent) * max_ent + enc_ric - 1;

        if (ric > full) {
          if (ric <= max_ent)
            throw new ProtocolException(512, "Failed to parse RequiredInsertCount");
          else
            ric -= max_ent;
        }

        // An encoded count that unwraps to zero is invalid, since zero has its own encoding.
        if (ric == 0)
          throw new ProtocolException(512, "Failed to parse RequiredInsertCount");
      }
    }

    // Retrieve Base
    if (bit == 0)
      base = ric + delta;
    else
      base = ric - delta - 1;

    // Decode Data
    while (fl.remaining() > 0) {
      val = "";
      key = "";

      // The first byte is peeked, not consumed, so the prefixed-integer readers below still see
      // the pattern bits they mask off.
      byte bits = (byte) (0xFF & fl.get(fl.position()));
      if ((bits & 0x80) == 0x80) {
        // Pattern 1Txxxxxx is an indexed line; a dynamic index is relative, so Base 8 and index 0
        // select absolute entry 7.
        boolean is_static = (bits & 0x40) == 0x40;
        long idx = readInteger(fl, 6);

        HeaderField field = lookup(is_static ? staticTable : decoderTable, is_static ? idx : base - 1 - idx, 512);

        key = field.getName();
        val = field.getValue();

        if (!is_static)
          index_op = true;
      }

      else if ((bits & 0xF0) == 0x10) {
        // Pattern 0001xxxx is a post-base index, added to Base rather than subtracted.
        long idx = base + readInteger(fl, 4);
        HeaderField field = lookup(decoderTable, idx, 512);
        key = field.getName();
        val = field.getValue();
        index_op = true;
      }

      else if ((bits & 0xC0) == 0x40) {
        // Pattern 01NTxxxx is a literal value with a name reference; bit 0x20 is not read, and the
        // value is a 7-bit-prefix string.
        boolean is_static = (bits & 0x10) == 0x10;
        long idx = readInteger(fl, 4);

        key = lookup(is_static ? staticTable : decoderTable, is_static ? idx : base - 1 - idx, 512).getName();
        val = readString(fl, 7);

        if (!is_static)
          index_op = true;
      }

      else if ((bits & 0xF0) == 0) {
        // Pattern 0000Nxxx is a literal value with a post-base name reference in a 3-bit prefix.
        long idx = base + readInteger(fl, 3);
        HeaderField field = lookup(decoderTable, idx, 512);
        key = field.getName();
        val = readString(fl, 7);
        index_op = true;
      }

      else if ((bits & 0xE0) == 0x20) {
        // Pattern 001NHxxx is a literal name with a 3-bit length prefix, so its Huffman flag is
        // bit 0x08.
        key = readString(fl, 3);
        val = readString(fl, 7);
      }

      else
        throw new ProtocolException(514, "Invalid field line representation: " + bits);

      aHeaders.add(key);
      aHeaders.add(val);
    }

    // Look for previous index operation
    if (index_op && ric > 0) {
      writeInteger(out, 128, aStreamId, 7);
      connection.log(3, "[Decoder Instruction]: Section Acknowledgement", "Info");
    }
  }

  /***
   * Sets the local or the remote table capacity and stream limit.
   */
  public void setLimits(boolean local, long maxCap, long maxStreams) {
    if (local) {
      maxCapacity = maxCap;
      this.maxStreams = maxStreams;
    } else {
      remoteMaxCapacity = maxCap;
      remoteMaxStreams = maxStreams;
    }
  }

  /***
   * QPack Encoder Instructions ++++++++++++++++++++++++++++++++++ + Setting Table Capacity + +
   * Inserting with name referencing & Literal name + + Duplicating + ++++++++++++++++++++++++++++++++++
   * 
   * @param aEncoderStream : Incoming instructions
   * @param aResponse : Generated responses
   */

  public void processEncoderInstructions(StreamBuffer aEncoderStream, AmqpBuffer aResponse) {
    // Insert count before processing, used to report the increment at the end.
    long tbl_size = decoderTable.getInsertCount();

    while (aEncoderStream.remaining() > 0) {
      byte bits = (byte) (0xFF & aEncoderStream.get(aEncoderStream.position()));

      // Set Dynamic Table Capacity
      if ((bits & 0xE0) == 0x20) {
        long size = readInteger(aEncoderStream, 5);

        // Pattern 001xxxxx sets the capacity; a value above the local maximum is error 513 and
        // leaves the table unchanged.
        if (size < 0 || size > maxCapacity)
          throw new ProtocolException(513, "Dynamic Table Capacity(" + size + ") exceeds the Max Table Capacity(" + maxCapacity + ")");
        else {
          connection.log(3, "[Encoder Instruction]: Set Dynamic Table Capacity: " + decoderTable.getCapacity() + " -> " + size, "Info");
          decoderTable.setCapacity(size);
        }
      }

      // Insert with Name Reference
      else if ((bits & 0x80) == 0x80) {
        boolean is_static = (bits & 0x40) == 0x40;
        long idx = readInteger(aEncoderStream, 6);
        // Pattern 1Txxxxxx; a dynamic name reference is relative to the current insert count, so 5
        // inserts and index 0 reference entry 4.
        String key = lookup(is_static ? staticTable : decoderTable, is_static ? idx : decoderTable.getInsertCount() - 1 - idx, 513).getName();
        String val = readString(aEncoderStream, 7);
        decoderTable.insert(key, val);
        connection.log(3, "[Encoder Instruction]: Insert With Name Reference: " + key + ":" + val, "Info");
      }

      // Insert with Literal Name
      else if ((bits & 0xC0) == 0x40) {

        // Pattern 01Hxxxxx is a literal name with a 5-bit length prefix, followed by a
        // 7-bit-prefix value.
        String key = readString(aEncoderStream, 5);
        String val = readString(aEncoderStream, 7);
        decoderTable.insert(key, val);
        connection.log(3, "[Encoder Instruction]: Insert With Literal Name: " + key + ":" + val, "Info");
      }

      // Duplicate
      else if ((bits & 0xE0) == 0) {

        long idx = readInteger(aEncoderStream, 5);
        // Pattern 000xxxxx re-inserts an existing entry, again relative to the insert count at
        // that moment.
        HeaderField field = lookup(decoderTable, decoderTable.getInsertCount() - 1 - idx, 513);
        decoderTable.insert(field.getName(), field.getValue());
        connection.log(3, "[Encoder Instruction]: Duplicate: " + field.getName() + ":" + field.getValue(), "Info");
      }

      else
        throw new ProtocolException(513, "Unknown Encoder instruction: " + bits);
    }

    // Consumed bytes are dropped and the position reset so the next call starts at new data; this
    // runs only if every instruction parsed without an exception.
    aEncoderStream.remove(0, aEncoderStream.position());
    aEncoderStream.rewind();

    // QPack Decoder Instructions ,if any
    aResponse.clear();

    // Insert Count Increment uses pattern 00xxxxxx with a 6-bit prefix: 3 entries before and 5
    // after write the single byte 0x02, and aResponse stays empty when nothing was inserted.
    if (decoderTable.getInsertCount() > tbl_size) {
      long size = decoderTable.getInsertCount() - tbl_size;

      writeInteger(aResponse, 0, size, 6);

      connection.log(3, "[Decoder Instruction]: Insert Count Increment: " + size, "Info");
    }
  }

  public void skipInstructions(StreamBuffer aEncoderStream) {

  }

  private boolean canIndex(String aKey, String aVal) {
    return false;
  }

  /**
   * Range-checks the index before narrowing it to int, and turns an out-of-range access into a
   * ProtocolException with the caller's code; e.g. Base 0 with relative index 0 gives -1, which is
   * rejected.
   */
  private static HeaderField lookup(QpackTable aTable, long aIndex, int aCode) {
    HeaderField field = null;
    if (aIndex >= 0 && aIndex <= Integer.MAX_VALUE) {
      try {
        field = aTable.get((int) aIndex);
      } catch (IndexOutOfBoundsException e) {
        field = null;
      }
    }
    if (field == null)
      throw new ProtocolException(aCode, "Invalid table index: " + aIndex);
    return field;
  }

  private void writeIndexedLiteral(AmqpBuffer aOut, int aKey, int aVal, String aKeyString, String aValString, boolean aRaw) {
    // With no name index this writes Insert with Literal Name (0x40, 5-bit name length); otherwise
    // it writes Insert with Name Reference (0x80, plus 0x40 when static, 6-bit index). Both end
    // with a 7-bit-prefix value.
    if (aKey < 0 && aVal < 0) {
      // KEY,VAL add to dyn table+
      // KEY,VAL table size adjustments-
      int mask = 64;
      byte[] key_string = encodeString(aKeyString, 5, aRaw);
      key_string[0] |= mask;
      aOut.write(key_string);
    } else {
      int mask = 128;
      if (aKey >= 0)
        mask |= 0x40;
      // KEY,VAL add to dyn table+
      // KEY,VAL table size adjustments-
      writeInteger(aOut, mask, aKey >= 0 ? aKey : aVal, 6);
    }

    aOut.write(encodeString(aValString, 7, aRaw));
  }

  private void writeIndexPrefix(AmqpBuffer aOut, boolean is_static, int aIndex, long base) {
    // Dynamic indexes at or above Base use the post-base form 0x10 with a 4-bit prefix; others use
    // 0x80, plus 0x40 when static, with a 6-bit prefix.
    if (!is_static && aIndex >= base)
      writeInteger(aOut, 16, aIndex - base, 4);
    else {
      int mask = 128;
      if (is_static)
        mask |= 0x40;
      writeInteger(aOut, mask, aIndex, 6);
    }
  }

  private void writeLiteralNameRef(AmqpBuffer aOut, boolean is_static, int aKey, long base, String aVal, boolean aRaw) {
    // Static or pre-Base names use 0x40 (plus 0x10 when static) with a 4-bit prefix; otherwise
    // aKey - base goes in a 3-bit prefix under 0x08.
    if (is_static || aKey < base) {
      int mask = 64;
      if (is_static)
        mask |= 0x10;

      writeInteger(aOut, mask, aKey, 4);
    } else
      writeInteger(aOut, 8, aKey - base, 3);

    // VAL table size adjustments
    aOut.write(encodeString(aVal, 7, aRaw));
  }

  private void writeLiteralName(AmqpBuffer aOut, String aKey, String aVal, boolean aRaw) {
    byte[] key_string = encodeString(aKey, 3, aRaw);

    // 0x20 marks a literal-name field line and sits above the 3-bit length and its Huffman bit.
    key_string[0] |= 0x20;

    aOut.write(key_string);
    aOut.write(encodeString(aVal, 7, aRaw));
  }

  private byte[] encodeString(String aData, int aPrefix, boolean aRaw) {
    AmqpBuffer o = new AmqpBuffer();

    // The Huffman flag is 1 << aPrefix, the bit just above the length, and the length counts
    // encoded bytes.
    if (aRaw) {
      byte[] str = HuffmanCodec.encode(aData);

      writeInteger(o, 1 << aPrefix, str.length, aPrefix);
      o.write(str, 0, str.length);
    }

    else {
      writeInteger(o, 0, ByteCodec.toBytes(aData).length, aPrefix);
      o.write(ByteCodec.toBytes(aData));
    }

    return o.toByteArray();
  }

  private String readString(AmqpBuffer aData, int aPrefix) {
    int mask = 1 << aPrefix;
    // The Huffman flag is read before readInteger consumes the byte, and a length above the
    // remaining bytes is rejected before any read.
    boolean is_huff = (aData.get(aData.position()) & mask) != 0;
    long len = readInteger(aData, aPrefix);
    if (len < 0 || len > aData.remaining())
      throw new ProtocolException(512, "Invalid string length: " + len);
    int size = (int) len;
    byte[] str = aData.readBytes(size);
    if (is_huff)
      return HuffmanCodec.decode(str);
    else
      return ByteCodec.fromBytes(str);
  }

  private static void writeInteger(AmqpBuffer aOut, int aFlags, long aVal, int aPrefix) {
    int start = aOut.length();
    // Values below 2^prefix - 1 fit in the first byte; otherwise the prefix is filled with ones
    // and the rest follows in 7-bit groups, low first, with 0x80 on every group but the last. E.g.
    // 300 with a 5-bit prefix gives 0x1F, 0x8D, 0x02.
    long max_bits = ((1 << aPrefix) - 1);
    if (aVal < max_bits)
      aOut.writeByte((byte) (aVal & 0xFF));
    else {
      aOut.writeByte((byte) (max_bits & 0xFF));
      aVal -= max_bits;
      while (aVal >= 128) {
        aOut.writeByte((byte) ((128 + (aVal % 128)) & 0xFF));
        aVal = aVal / 128;
      }
      aOut.writeByte((byte) (aVal & 0xFF));
    }
    // Flags are ORed into the first byte afterwards, so they must lie above the prefix bits.
    aOut.set(start, (byte) (aOut.get(start) | aFlags));
  }

  private static long readInteger(AmqpBuffer aData, int aBitsFromLSB) {
    // Reverses writeInteger: 0x1F, 0x8D, 0x02 with a 5-bit prefix gives 31 + 13 + (2 << 7) = 300.
    // The shift is capped at 56, so at most nine continuation bytes are read.
    long mask = (1 << aBitsFromLSB) - 1;

    long val = (aData.readByte() & 0xFF) & mask;
    if (val < mask)
      return val;
    else {
      int b, m = 0;
      do {
        if (m > 56)
          throw new ProtocolException(512, "Integer value exceeds the supported range");
        b = aData.readByte() & 0xFF;
        val += ((long) (b & 0x7F)) << m;
        m += 7;
      } while ((b & 128) == 128);
    }
    return val;
  }
}
