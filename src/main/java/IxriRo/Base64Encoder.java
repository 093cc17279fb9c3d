/*
 * Encodes bytes to Base64 as ASCII bytes. The constructor fills a 64-entry table from index to
 * character, and getWholeGroupLength reports how many leading bytes form complete 3-byte groups.
 * convertGroups turns each group into four characters, and convertTail encodes the remainder and
 * appends '=' padding. Both conversion methods read only the first len bytes of the view.
 */
package IxriRo;

import java.io.IOException;

/**
 * The table maps a 6-bit value to its character: 0-25 are A-Z, 26-51 are a-z, 52-61 are 0-9, then + and /.
 * Output is returned as ASCII bytes.
 */
class Base64Encoder extends Base64StreamCodec {
    /**
     * Indexed by a 6-bit value, so every lookup below must stay within 0-63. The constructor fills
     * it once, and it is only read afterwards.
     */
    private final char[] alphabet = new char[64];

    Base64Encoder() {
        // idx runs from 0 to 63. The last slot is written without a post-increment, so idx ends at
        // 63.
        int idx = 0;

        this.alphabet[(idx++)] = 65;
        this.alphabet[(idx++)] = 66;
        this.alphabet[(idx++)] = 67;
        this.alphabet[(idx++)] = 68;
        this.alphabet[(idx++)] = 69;
        this.alphabet[(idx++)] = 70;
        this.alphabet[(idx++)] = 71;
        this.alphabet[(idx++)] = 72;
        this.alphabet[(idx++)] = 73;
        this.alphabet[(idx++)] = 74;
        this.alphabet[(idx++)] = 75;
        this.alphabet[(idx++)] = 76;
        this.alphabet[(idx++)] = 77;
        this.alphabet[(idx++)] = 78;
        this.alphabet[(idx++)] = 79;
        this.alphabet[(idx++)] = 80;
        this.alphabet[(idx++)] = 81;
        this.alphabet[(idx++)] = 82;
        this.alphabet[(idx++)] = 83;
        this.alphabet[(idx++)] = 84;
        this.alphabet[(idx++)] = 85;
        this.alphabet[(idx++)] = 86;
        this.alphabet[(idx++)] = 87;
        this.alphabet[(idx++)] = 88;
        this.alphabet[(idx++)] = 89;
        this.alphabet[(idx++)] = 90;

        this.alphabet[(idx++)] = 97;
        this.alphabet[(idx++)] = 98;
        this.alphabet[(idx++)] = 99;
        this.alphabet[(idx++)] = 100;
        this.alphabet[(idx++)] = 101;
        this.alphabet[(idx++)] = 102;
        this.alphabet[(idx++)] = 103;
        this.alphabet[(idx++)] = 104;
        this.alphabet[(idx++)] = 105;
        this.alphabet[(idx++)] = 106;
        this.alphabet[(idx++)] = 107;
        this.alphabet[(idx++)] = 108;
        this.alphabet[(idx++)] = 109;
        this.alphabet[(idx++)] = 110;
        this.alphabet[(idx++)] = 111;
        this.alphabet[(idx++)] = 112;
        this.alphabet[(idx++)] = 113;
        this.alphabet[(idx++)] = 114;
        this.alphabet[(idx++)] = 115;
        this.alphabet[(idx++)] = 116;
        this.alphabet[(idx++)] = 117;
        this.alphabet[(idx++)] = 118;
        this.alphabet[(idx++)] = 119;
        this.alphabet[(idx++)] = 120;
        this.alphabet[(idx++)] = 121;
        this.alphabet[(idx++)] = 122;

        this.alphabet[(idx++)] = 48;
        this.alphabet[(idx++)] = 49;
        this.alphabet[(idx++)] = 50;
        this.alphabet[(idx++)] = 51;
        this.alphabet[(idx++)] = 52;
        this.alphabet[(idx++)] = 53;
        this.alphabet[(idx++)] = 54;
        this.alphabet[(idx++)] = 55;
        this.alphabet[(idx++)] = 56;
        this.alphabet[(idx++)] = 57;
        // 62 and 63 are '+' and '/', as Base64Decoder decodes them
        this.alphabet[(idx++)] = 43;
        this.alphabet[idx] = 47;
    }

    @Override
    public int getWholeGroupLength(int len) {
        // Rounds down to a multiple of 3, e.g. len 10 gives 9, leaving one byte that is not part
        // of a complete group.
        return len / 3 * 3;
    }

    @Override
    public byte[] convertGroups(ByteArrayView data, int len)
            throws IOException {
        // Capacity (len / 3 + 1) * 4 covers the output; for len 4 it reserves 8 while the loop
        // emits 4 + 2 = 6 bytes.
        ByteArrayBuilder buf = new ByteArrayBuilder((len / 3 + 1) * 4);
        try {
            // Each pass consumes up to 3 bytes. The masks keep every index in 0-63 whatever upper
            // bits the promoted value carries. Example: 0x4D 0x61 0x6E gives indexes 19, 22, 5 and
            // 46.
            for (int i = 0; i < len; i += 3) {
                // One byte left: emit its top 6 bits, then its low 2 bits shifted up as the high
                // part of the next index. No padding is added here.
                if (len - i == 1) {
                    buf.append((byte) this.alphabet[(data.byteAt(i) >>> 2 & 0x3F)]).append((byte) this.alphabet[(data.byteAt(i) << 4 & 0x30)]);
                } else if (len - i == 2) {
                    buf.append((byte) this.alphabet[(data.byteAt(i) >>> 2 & 0x3F)]).append((byte) this.alphabet[((data.byteAt(i) << 4 & 0x30) + (data.byteAt(i + 1) >>> 4 & 0xF))]).append((byte) this.alphabet[(data.byteAt(i + 1) << 2 & 0x3C)]);
                } else {
                    buf.append((byte) this.alphabet[(data.byteAt(i) >>> 2 & 0x3F)]).append((byte) this.alphabet[((data.byteAt(i) << 4 & 0x30) + (data.byteAt(i + 1) >>> 4 & 0xF))]).append((byte) this.alphabet[((data.byteAt(i + 1) << 2 & 0x3C) + (data.byteAt(i + 2) >>> 6 & 0x3))]).append((byte) this.alphabet[(data.byteAt(i + 2) & 0x3F)]);
                }
            }
        } catch (Exception ex) {
            throw new IOException("Failed to encode Base64 data.", ex);
        }
        return buf.toByteArray();
    }

    @Override
    public byte[] convertTail(ByteArrayView data, int len)
            throws IOException {
        try {
            // Encodes the remainder and then adds 3 - len padding bytes. So len 1 gives 2 + 2 and
            // len 2 gives 3 + 1, four bytes either way.
            ByteArrayBuilder buf = new ByteArrayBuilder(convertGroups(data, len));
            // pad the final block with '='
            for (int i = 0; i < 3 - len; i++) {
                buf.append((byte) 61);
            }
            return buf.toByteArray();
        } catch (WrappedException ex) {
            throw new IOException("Failed to close Base64 stream.", ex);
        }
    }
}
