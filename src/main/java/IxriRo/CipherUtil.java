package IxriRo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.modes.AEADCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * OpenPGP helpers: packet tag bits, the symmetric, hash and AEAD algorithms by their OpenPGP ids
 * (RFC 4880 9, RFC 9580 9), ciphers and key derivation for them, error texts and dumps.
 */
public class CipherUtil {

  public static boolean hasBit(byte b, int bit) {
    return (b & (1 << bit)) != 0;
  }

  /** The packet type of a tag byte, new format (bit 6) or old. */
  public static int getTag(byte tag) {
    return hasBit(tag, 6) ? tag & 0x3F : (tag >> 2) & 0x0F;
  }

  public static int length(byte[] b) {
    return b == null ? 0 : b.length;
  }

  public static String getErrorMessage(int code) {
    switch (code) {
      case 105: return "Malformed OpenPGP packet.";
      case 107: return "Unknown OpenPGP packet type.";
      case 108: return "Unsupported OpenPGP packet version.";
      case 113: return "No encrypted header to write.";
      case 123: return "Encryption or decryption failed.";
      case 130: return "Decryption failed: the passphrase or key is wrong, or the data is damaged.";
      default: return "OpenPGP error " + code + ".";
    }
  }

  /** len as a big-endian number of bytes bytes. */
  public static void writeFixedLength(ByteTextBuffer out, int len, int bytes) {
    out.append(ByteCodec.longToBytes(len, bytes));
  }

  // ---- algorithms
  private static final String[] SYMMETRIC = {"Plaintext", "IDEA", "TripleDES", "CAST5", "Blowfish", "", "",
      "AES128", "AES192", "AES256", "Twofish"};

  public static String getSymmetricAlgorithmName(int id) {
    return id >= 0 && id < SYMMETRIC.length ? SYMMETRIC[id] : "Unknown (" + id + ")";
  }

  public static String getAeadAlgorithmName(int id) {
    return id == 1 ? "EAX" : id == 2 ? "OCB" : id == 3 ? "GCM" : "Unknown (" + id + ")";
  }

  /** Key size in bits of a symmetric algorithm. */
  public static int getKeySize(int id) {
    switch (id) {
      case 2: case 8: return 192;
      case 9: case 10: return 256;
      case 1: case 3: case 4: case 7: return 128;
      default: throw new ProtocolException(130, "Unsupported symmetric algorithm " + id + ".");
    }
  }

  /** Block size in bits of a symmetric algorithm. */
  public static int getBlockSize(int id) {
    return id >= 1 && id <= 4 ? 64 : 128;
  }

  private static SymmetricAlgorithm algorithm(int id) {
    switch (id) {
      case 1: return new IdeaCipher();
      case 2: return new TripleDesCipher();
      case 3: return new CastCipher();
      case 4: return new BlowfishCipher();
      case 7: case 8: case 9: return new AesCipher();
      case 10: return new TwofishCipher();
      default: throw new ProtocolException(130, "Unsupported symmetric algorithm " + id + ".");
    }
  }

  /** The JDK name of an OpenPGP hash id. */
  public static String getHashName(int id) {
    switch (id) {
      case 1: return "MD5";
      case 2: return "SHA-1";
      case 3: return "RIPEMD160";
      case 8: return "SHA-256";
      case 9: return "SHA-384";
      case 10: return "SHA-512";
      case 11: return "SHA-224";
      default: return "Unknown (" + id + ")";
    }
  }

  /**
   * A cipher of the algorithm id; decrypting tells the direction. Modes here: 4 CFB (OpenPGP's,
   * no padding), 1 CBC, 2 ECB; padding 1 none, 2 PKCS#7.
   */
  public static BlockCipher createCipher(int id, byte[] key, byte[] iv, boolean decrypting, int mode, int padding) {
    SymmetricAlgorithm a = algorithm(id);
    a.setKey(key);
    a.setIV(iv);
    a.setCipherMode(mode == 4 ? BaseCipher.CFB : mode == 2 ? BaseCipher.ECB : BaseCipher.CBC);
    a.setPaddingMode(padding == 2 ? BaseCipher.PKCS7 : BaseCipher.NO_PADDING);
    return new BlockCipher(decrypting ? a.createDecryptor() : a.createEncryptor());
  }

  /** HKDF (RFC 5869); kind 3 is HKDF with SHA-256, the one RFC 9580 uses. */
  public static byte[] deriveKey(int kind, byte[] info, byte[] salt, byte[] secret, int length) {
    HKDFBytesGenerator g = new HKDFBytesGenerator(new SHA256Digest());
    g.init(new HKDFParameters(secret, salt == null || salt.length == 0 ? null : salt, info));
    byte[] out = new byte[length];
    g.generateBytes(out, 0, length);
    return out;
  }

  public static int getAeadTagLength(int aead) {
    return 16;
  }

  public static int getAeadNonceLength(int aead) {
    return aead == 1 ? 16 : aead == 2 ? 15 : 12;
  }

  /** An AEAD cipher (1 EAX, 2 OCB, 3 GCM) over AES: the tag follows the ciphertext. */
  public static AeadCipher createAeadCipher(int id, int aead, byte[] key, byte[] nonce, byte[] associatedData,
      int tagLength, boolean decrypting) {
    if (id < 7 || id > 9) throw new ProtocolException(130, "Unsupported AEAD cipher " + id + ".");
    org.bouncycastle.crypto.BlockCipher aes = org.bouncycastle.crypto.engines.AESEngine.newInstance();
    AEADCipher c = aead == 1 ? new org.bouncycastle.crypto.modes.EAXBlockCipher(aes)
        : aead == 2 ? new org.bouncycastle.crypto.modes.OCBBlockCipher(aes, org.bouncycastle.crypto.engines.AESEngine.newInstance())
        : org.bouncycastle.crypto.modes.GCMBlockCipher.newInstance(aes);
    c.init(!decrypting, new AEADParameters(new KeyParameter(key), tagLength * 8, nonce, associatedData));
    return new AeadCipher() {
      private byte[] run(byte[] data, int offset, int length) {
        byte[] out = new byte[c.getOutputSize(length)];
        int n = c.processBytes(data, offset, length, out, 0);
        try {
          n += c.doFinal(out, n);
        } catch (InvalidCipherTextException e) {
          throw new CryptoException("The authentication tag does not match.", e);
        }
        return java.util.Arrays.copyOf(out, n);
      }

      @Override
      public byte[] encrypt(byte[] data, int offset, int length, boolean last) {
        return run(data, offset, length);
      }

      @Override
      public byte[] decrypt(byte[] data, int offset, int length, boolean last) {
        return run(data, offset, length);
      }
    };
  }

  /** n random bytes as the content of buf. */
  public static void fillRandom(ByteTextBuffer buf, int n) {
    buf.setData(RandomBytes.generate(n));
  }

  // ---- text
  public static void appendHex(byte[] b, int length, ByteTextBuffer out) {
    for (int i = 0; i < length; i++) out.append(String.format("%02X", b[i] & 0xFF));
  }

  public static void appendBytes(byte[] b, int length, ByteTextBuffer out) {
    appendHex(b, length, out);
  }

  public static void appendText(ByteTextBuffer out, byte[] b, int offset, int length) {
    out.append(new String(b, offset, length, java.nio.charset.StandardCharsets.UTF_8));
  }

  /** The literal data format: b binary, t text, u UTF-8 text, m MIME. */
  public static String describeFormat(int format) {
    switch (format) {
      case 'b': return "Binary";
      case 't': return "Text";
      case 'u': return "UTF-8 text";
      case 'm': return "MIME";
      default: return "Unknown (" + format + ")";
    }
  }

  /** Seconds since 1970 as text in UTC. */
  public static void formatDate(long seconds, String pattern, ByteTextBuffer out) {
    SimpleDateFormat f = new SimpleDateFormat(pattern, java.util.Locale.ROOT);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    out.append(f.format(new Date(seconds * 1000L)));
  }

  /** The time now, in seconds since 1970. */
  public static long now() {
    return ByteCodec.currentTimeSeconds();
  }

  public static boolean isEmpty(String s) {
    return StringUtils.isNullOrEmpty(s);
  }

  public static void arrayCopy(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
    System.arraycopy(src, srcPos, dest, destPos, length);
  }

  public static int min(int a, int b) {
    return Math.min(a, b);
  }
}
