package IxriRo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class LzwCodec {
    private static int[] hashTable = new int[69019];
    private static int[] codeTable = new int[69019];


    /**
     * Compresses a byte stream with LZW (compress header 0x1F 0x9D) and sends results to an Output Stream
     */
    static synchronized public void compress(InputStream input, OutputStream output, ProgressListener callback, long max) throws IOException {

        output.write(31);
        output.write(157);
        output.write(144);

        // Reset all the codes to -1 ( invalid code )
        for (int i = 0; i < 69019; ++i) {
            hashTable[i] = -1;
        }

        int bits = 9;
        int nextBits = 1 << bits; // Maximum codeTable for current bit length

        int nextCode = (1 << 8) + (1);  // first 256 codeTable are for the chars
        boolean codesFull = false;

        long inBytes = 0;
        long outCache = 0;
        int outBits = 0;

        int b = -1;
        int currCode = 0;
        int prevCode = 0;

        while ((b = input.read()) != -1) {
            ++inBytes;

            short c = (short) (b & 255);

            if (inBytes <= 1) {
                prevCode = c;
                continue;
            }

            // See if we need more bits:  Current bit length
            // maximum number of total defined codeTable...
            // Just once per char in input stream
            if (!codesFull && (nextCode > nextBits)) {
                if (bits < 16) {
                    bits++;
                    nextBits = (bits >= 16) ? (1 << bits) - 1 : 1 << bits;
                } else {
                    codesFull = true;
                }
            }

            // See if we have this prefix combo in the table
            int hash = ((int) c << 8) ^ prevCode;
            int currentKey = (((int) c) << 16) | prevCode;
            int pre = hashTable[hash];
            boolean inTable = (pre != -1) && (pre == currentKey);

            //probes until we find a -1 or the key
            if (pre != -1 && !inTable) {
                int digits = 69019 - hash - 1;
                while (true) {
                    hash -= digits;

                    if (hash < 0) hash += 69019;

                    pre = hashTable[hash];
                    inTable = pre == currentKey;
                    if (inTable || pre == -1) break;
                }
            }

            // Nope not in the table. Write prefix, and add it!
            if (!inTable) {
                currCode = prevCode;

                // Add these bits to the output cache
                long tempBits = (((long) (currCode) << outBits) | outCache);
                outBits += bits;

                // Flush output cache
                if (outBits > 32) {
                    byte[] cacheBytes = packCode(tempBits);

                    if (callback != null) {
                        int progress = 0;
                        if (max != 0)
                            progress = (int) (100 * inBytes / max);
                        callback.onProgress(cacheBytes, "", inBytes, progress);
                    }

                    output.write(cacheBytes, 0, cacheBytes.length);

                    outCache = (tempBits >> 32);
                    outBits = outBits - 32;
                } else {
                    outCache = tempBits;
                }

                // Put new combo into the table
                if (!codesFull) {
                    hashTable[hash] = currentKey;
                    codeTable[hash] = nextCode++;
                }

                // Put this new char (ending combo) back in to try to find next prefix
                prevCode = c;
            } else {
                // Found to be in the table.  Examine next combination of prefix/last char
                // extract new prefix.
                prevCode = codeTable[hash];
            }
        } // Next char from input stream

        if (inBytes > 0) {
            long tempBits = (((long) (prevCode) << outBits) | outCache);
            outBits += bits;

            if (outBits > 32) {
                byte[] codefour = packCode(tempBits);

                if (callback != null) {
                    int progress = 0;
                    if (max != 0)
                        progress = (int) (100 * inBytes / max);
                    callback.onProgress(codefour, "", inBytes, progress);
                }

                output.write(codefour, 0, codefour.length);
                tempBits = (tempBits >> 32);
                outBits = outBits - 32;
            }

            int loopCount = 0;
            while (outBits > 0 && loopCount < 4) {
                byte b1 = (byte) (tempBits & 0xff);
                if (callback != null) {
                    int progress = 0;
                    if (max != 0)
                        progress = (int) (100 * inBytes / max);
                    callback.onProgress(new byte[]{b1}, "", inBytes, progress);
                }
                output.write(b1);
                tempBits = (tempBits >> 8);
                outBits = outBits - 8;
                ++loopCount;
            }
        }
    }

    private static byte[] packCode(long code) {
        byte[] codefour = new byte[4];
        long tempBits = code;
        for (int i = 0; i < 4; i++) {
            codefour[i] = (byte) (tempBits & 0xff);
            tempBits = (tempBits >>> 8);
        }

        return codefour;
    }

    /**
     * Decompresses a LZW compressed byte stream and sends results to an Output Stream
     */
    static public void decompress(InputStream input, OutputStream output, ProgressListener callback, long max) throws IOException {
        int nBits;

        long binBytes = 1;

        // get header ( 0x1F, 0x9D, version )
        // 0x1f magic 1
        // 0x9d magic 2
        int header = 0, temp = 0;
        if ((temp = input.read()) < 0)
            throw new ProtocolException(102, "Unable to read magic number");
        header = ((temp & 0xff) << 8);
        binBytes++;
        if ((temp = input.read()) < 0)
            throw new ProtocolException(102, "Unable to read magic number");
        binBytes++;

        header += (temp & 0xff);
        if (header != 0x1f9d)
            throw new ProtocolException(102, "Invalid input magic number.");

        int flags;
        if ((flags = input.read()) < 0)
            throw new ProtocolException(102, "Unable to read header");


        boolean blockFlag = (flags & 0x80) > 0;//if true, then the code 256 is CLEAR

        nBits = (flags & 0x1f);
        if (nBits > 16)
            throw new ProtocolException(102, "Data compressed with " + nBits +
                " but can only handle 16.");

        if ((flags & 0x20) > 0)
            throw new ProtocolException(102, "Header extension bit set");

        if ((flags & 0x40) > 0)
            throw new ProtocolException(102, "Header bit 6 set");

        // Initialize codeTable of strings
        int bits = 9;
        int bitIncrease = 1;
        int limit = 511;
        boolean hasData = true;
        int dataLen = 0;
        byte[] word = null;
        byte[][] codeTable = new byte[1 << nBits][];
        int nextCode = blockFlag ? 257 : 256;
        BitReader reader = new BitReader();
        while (hasData || reader.bitsAvailable() >= bits) {
            // got > bits bits, maybe can bump up codeTable size or need to read in bits
            if (nextCode > limit && bits < nBits) {
                // do not distinguish b/w empty codes, so reset always
                reader.alignTo(bits);
                reader.compact();

                bits += bitIncrease;
                limit = ((limit + 1) * 2) - 1;
            }

            if (hasData && reader.hasBits(bits)) {
                dataLen = reader.fill(input);
                binBytes += (dataLen > 0 ? dataLen : 0);
                hasData = dataLen > 0;
            }

            // check bits available, if not enough and nothing was read, finish
            if (!hasData && reader.bitsAvailable() < bits) {
                break;
            }

            int code = reader.readBits(bits);

            // blockFlag determines if code 256 is a CLEAR, if bit set and code is 256, table full, cap out
            if (blockFlag && code == 256) {
                reader.alignTo(bits);
                reader.compact();
                codeTable = new byte[1 << nBits][];
                nextCode = 257;
                bits = 9;
                limit = 511;
                word = null;
                continue;
            }

            byte[] outputByte = null;

            if (code > 0xFF && codeTable[code] != null && codeTable[code].length > 0) {//were a multi byte code with a value
                outputByte = codeTable[code];
            } else if (word != null && code > 0xFF && (codeTable[code] == null || codeTable[code].length == 0)) {
                byte[] ext = new byte[1];
                ext[0] = word[0];

                //kwKwK case - new code still in work, will have to be encoded the next iteration
                //when it is not in the table
                outputByte = appendByte(word, ext[0]);
            } else {//were a single byte or nothing in the table
                outputByte = new byte[1];
                outputByte[0] = (byte) code;
            }

            if (callback != null) {
                int progress = 0;
                if (max != 0)
                    progress = (int) (100 * (binBytes) / max);
                callback.onProgress(outputByte, "", binBytes, progress);
            }

            if (output != null)
                output.write(outputByte);

            if (word != null && nextCode < codeTable.length)
                codeTable[nextCode++] = appendByte(word, outputByte[0]);

            word = outputByte;
        }
    }

    private static byte[] appendByte(byte[] input, byte b) {
        byte[] newArray = new byte[input.length + 1];
        for (int i = 0; i < input.length; i++)
            newArray[i] = input[i];

        newArray[input.length] = b;
        return newArray;
    }

}
