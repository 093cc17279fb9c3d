/*
 * Encrypts and decrypts a byte array in place, reading it as big-endian 32-bit words and using a
 * four-word key filled by loadKey.
 */
package IxriRo;

/**
 *	XXTEA block cipher working on big-endian 32-bit words.
 */
public class XxteaCipher extends XxteaCipherBase
{
	private static int readWord(byte[] buffer, int offset)
	{
		// Each shifted byte is masked so that sign extension of a negative byte cannot set higher
		// bits.
		return (buffer[offset] << 24) & 0xFF000000 | (buffer[offset + 1] << 16) & 0xFF0000 |
			(buffer[offset + 2] << 8) & 0xFF00 | (buffer[offset + 3] & 0xFF);
	}

	private static void writeWord(int word, byte[] buffer, int offset)
	{
		buffer[offset] = (byte)(word >>> 24);
		buffer[offset + 1] = (byte)(word >>> 16);
		buffer[offset + 2] = (byte)(word >>> 8);
		buffer[offset + 3] = (byte)word;
	}

	/**
	 * The input must hold at least 16 bytes.
	 */
	static void loadKey(byte[] input, int[] key)
	{
		for (int i = 0; i < 4; i++)
			key[i] = readWord(input, i * 4);
	}

	static void encrypt(byte[] data, int[] key)
	{
		int words = data.length >>> 2;
		// The round count falls as the data grows: 2 words give 6 + 26 = 32 rounds, and 14 words
		// give 9. Data under 4 bytes gives zero words, so the division throws ArithmeticException.
		// Bytes past the last whole word are neither read nor changed.
		int iter = 6 + 52/words;
		int z, y, delta = 0x9e3779b9, sum = 0, e;
		int[] block = new int[words];

		for (int i = 0; i < block.length; i++)
			block[i] = readWord(data, i * 4);

		z = block[words - 1];
		int i, p;

		do
		{
			sum += delta;

			e = (sum >>> 2) & 3;

			for (p = 0; p < words - 1; p++)
			{
				y = block[p + 1];
				z = block[p] += ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) ^ ((sum ^ y) + (key[p & 3 ^ e] ^ z));
				z = block[p];
			}

			y = block[0];
			z = block[words - 1] += ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) ^ ((sum ^ y) + (key[p & 3 ^ e] ^ z));
			z = block[words - 1];

		} while (--iter > 0);

		for (i = 0; i < words; i++)
			writeWord(block[i], data, i * 4);
	}

	static void decrypt(byte[] data, int[] key)
	{
		int words = data.length >>> 2;
		int iter = 6 + 52/words;
		// sum starts at delta times the round count, so subtracting delta once per round brings it
		// to exactly 0 after as many rounds as encrypt ran; int overflow wraps both ways.
		int z, y, delta = 0x9e3779b9, sum = delta * iter, e;
		int[] block = new int[words];

		for (int i = 0; i < block.length; i++)
			block[i] = readWord(data, i * 4);

		y = block[0];
		int i, p;

		do
		{
			e = (sum>>>2) & 3;

			for (p = words - 1; p > 0; p--)
			{
				z = block[p - 1];
				y = block[p] -= ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) ^ ((sum ^ y) + (key[p & 3 ^ e] ^ z));
			}

			z = block[words - 1];
			y = block[0] -= ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) ^ ((sum ^ y) + (key[p & 3 ^ e] ^ z));
		} while ((sum -= delta) != 0);

		for (i = 0; i < words; i++)
			writeWord(block[i], data, i * 4);
	}
}
