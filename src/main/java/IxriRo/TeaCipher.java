package IxriRo;

/**
 * <p>Block helpers for the TEA cipher.</p>
 */
public class TeaCipher extends TeaCipherBase {

    /**
     * <p>Helper method to convert 4 bytes to an integer value.</p>
     */
    private static int readInt(byte[] input, int index) {
        // The masks are needed because Java bytes are signed. Without them, byte 0x80 shifted left
        // 16 would sign-extend to 0xFF800000 and wipe the higher byte. Reads big-endian from index
        // to index + 3.
        return ((input[index] << 24) & 0xFF000000) | ((input[index + 1] << 16) & 0x00FF0000)
            | ((input[index + 2] << 8) & 0x0000FF00) | (input[index + 3] & 0x000000FF);
    }

    /**
     * <p>Helper method to convert an integer value to 4 bytes.</p>
     */
    private static void writeInt(int value, byte[] output, int index) {
        output[index] = (byte)(value >>> 24);
        output[index + 1] = (byte)(value >>> 16);
        output[index + 2] = (byte)(value >>> 8);
        output[index+3] = (byte)(value);
    }

    /**
     * <p>Unpacks the key from bytes into the array of ints.</p>
     */
    static void unpackKey(byte[] input, int[] output) {
        // Needs at least 16 input bytes and an output array of length 4 or more. Each group of 4
        // bytes becomes one big-endian word.
        for (int i = 0; i < 4; i++) {
            output[i] = readInt(input, i * 4);
        }
    }

    /**
     * <p>Encrypts one block with the TEA cipher in-place.</p>
     */
    static void encryptBlock(byte[] block, int[] key, int n) {
        // Both halves and sum wrap modulo 2^32 under Java int arithmetic. The round function
        // depends on that wrap. The block must hold at least 8 bytes.
        int delta = 0x9e3779b9;
        int sum = 0;
        int y = readInt(block, 0);
        int z = readInt(block, 4);

        for (int i = 0; i < n; i++) {
            sum += delta;
            y += ((z << 4) + key[0]) ^ (z + sum) ^ ((z >>>5) + key[1]);
            z += ((y << 4) + key[2]) ^ (y + sum) ^ ((y >>> 5) + key[3]);
        }

        writeInt(y, block, 0);
        writeInt(z, block, 4);
    }

    /**
     * <p>Decrypts one block with the TEA cipher in-place.</p>
     */
    static void decryptBlock(byte[] block, int[] key, int n) {
        int delta = 0x9e3779b9;
        // sum must start at delta times n so the rounds unwind exactly. For n = 32, 0x9e3779b9 *
        // 32 wrapped to 32 bits is 0xC6EF3720. Decryption must use the same key and n as
        // encryption.
        int sum = (n == 32) ? 0xC6EF3720 : delta * n;
        int y = readInt(block, 0);
        int z = readInt(block, 4);

        for (int i = 0; i < n; i++) {
            // z is restored before y because encryption updated y first. Swapping these two lines
            // breaks the inverse.
            z -= ((y << 4) + key[2]) ^ (y + sum) ^ ((y >>> 5) + key[3]);
            y -= ((z << 4) + key[0]) ^ (z + sum) ^ ((z >>>5) + key[1]);
            sum -= delta;
        }

        writeInt(y, block, 0);
        writeInt(z, block, 4);
    }

}
