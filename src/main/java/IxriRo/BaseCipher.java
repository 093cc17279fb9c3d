package IxriRo;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * The encryptor or decryptor of a block cipher: chaining modes, feedback, padding and buffering
 * around one block function, which the subclass applies in place to {@link #block} in
 * processBlock(). Modes: 1 ECB, 2 CBC, 3 CFB, 4 OFB (CFB and OFB with a feedback of
 * feedbackBits), or counter mode when a subclass sets counterMode. Padding: 1 PKCS#7, 2 none,
 * 3 zeros, 4 ANSI X9.23, 5 ISO 10126. An algorithm creating an encryptor adds ENCRYPT to the mode.
 * For the subclass, {@link #mode} tells which block function to apply: 3 or 4 the forward
 * (encrypting) one, anything else the inverse one. Key stream transforms (isStream) overwrite the
 * block with the next key stream block.
 */
public abstract class BaseCipher implements BlockCipherEngine {
  public static final int ECB = 1, CBC = 2, CFB = 3, OFB = 4;
  public static final int PKCS7 = 1, NO_PADDING = 2, ZEROS = 3, ANSI_X923 = 4, ISO_10126 = 5;
  public static final int ENCRYPT = 0x100;

  protected byte[] block;
  protected int mode;
  protected boolean keySet, ivSet, padInput, padOutput, isStream, encryptOnly, counterMode;
  /** AEAD transforms: all input is gathered in buffer, and finish() turns it into the output. */
  protected boolean aeadMode, bufferedOutput, finalizeRequired;
  protected byte[] buffer;
  protected final int blockSize;
  protected final boolean encrypting;
  protected final int chainMode;
  protected final int padding;
  protected final int segmentSize;

  private final byte[] register;
  private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
  private byte[] keystream;
  private int keystreamPos;
  private final ByteArrayOutputStream segment = new ByteArrayOutputStream();

  protected BaseCipher(byte[] iv, int blockBytes, int outBytes, int mode, int padding, int feedbackBits) {
    this.blockSize = blockBytes;
    this.encrypting = (mode & ENCRYPT) != 0;
    int chain = mode & 0xFF;
    this.chainMode = chain == 0 ? CBC : chain;
    this.mode = encrypting ? OFB : this.chainMode;
    this.padding = padding == 0 ? PKCS7 : padding;
    int seg = feedbackBits / 8;
    this.segmentSize = seg > 0 && seg <= blockBytes ? seg : blockBytes;
    this.block = new byte[blockBytes];
    this.register = iv == null ? new byte[blockBytes] : Arrays.copyOf(iv, blockBytes);
  }

  /** Applies the block function to {@link #block} in place. */
  protected void processBlock() throws Exception {
    throw new CryptoException("No block function.");
  }

  /** AEAD transforms: replaces buffer (all the input) with the output. */
  protected void finish() throws Exception {
  }

  private void apply(byte[] src, int off) {
    System.arraycopy(src, off, block, 0, blockSize);
    try {
      processBlock();
    } catch (CryptoException e) {
      throw e;
    } catch (Exception e) {
      throw new CryptoException("Cipher failure: " + e.getMessage(), e);
    }
  }

  private boolean streaming() {
    return counterMode || isStream || chainMode == CFB || chainMode == OFB;
  }

  // ---- ECB and CBC: one block from in at off into out at outOff
  private void oneBlock(byte[] in, int off, byte[] out, int outOff) {
    if (chainMode == CBC && encrypting) {
      byte[] x = new byte[blockSize];
      for (int i = 0; i < blockSize; i++) x[i] = (byte) (in[off + i] ^ register[i]);
      apply(x, 0);
      System.arraycopy(block, 0, register, 0, blockSize);
      System.arraycopy(block, 0, out, outOff, blockSize);
    } else if (chainMode == CBC) {
      byte[] c = Arrays.copyOfRange(in, off, off + blockSize);
      apply(c, 0);
      for (int i = 0; i < blockSize; i++) out[outOff + i] = (byte) (block[i] ^ register[i]);
      System.arraycopy(c, 0, register, 0, blockSize);
    } else {
      apply(in, off);
      System.arraycopy(block, 0, out, outOff, blockSize);
    }
  }

  // ---- CFB, OFB and counter mode: byte by byte against the key stream
  private byte streamByte(byte b) {
    int seg = counterMode || isStream ? blockSize : segmentSize;
    if (keystream == null || keystreamPos == seg) {
      if (keystream != null && chainMode == CFB && !counterMode) shift(segment.toByteArray());
      segment.reset();
      apply(register, 0);
      keystream = block.clone();
      keystreamPos = 0;
      if (counterMode || isStream) {
        for (int i = blockSize - 1; i >= 0 && ++register[i] == 0; i--) { }
      } else if (chainMode == OFB) {
        shift(Arrays.copyOf(keystream, segmentSize));
      }
    }
    byte o = (byte) (b ^ keystream[keystreamPos++]);
    if (chainMode == CFB && !counterMode) segment.write(encrypting ? o : b); // CFB feeds the ciphertext back
    return o;
  }

  private void shift(byte[] feed) {
    int s = feed.length;
    System.arraycopy(register, s, register, 0, blockSize - s);
    System.arraycopy(feed, 0, register, blockSize - s, s);
  }

  @Override
  public int transform(byte[] in, int offset, int length, byte[] out, int outOffset) {
    if (streaming()) {
      for (int i = 0; i < length; i++) out[outOffset + i] = streamByte(in[offset + i]);
      return length;
    }
    int n = length / blockSize * blockSize;
    for (int i = 0; i < n; i += blockSize) oneBlock(in, offset + i, out, outOffset + i);
    return n;
  }

  @Override
  public byte[] transform(byte[] in, int offset, int length, boolean last) {
    if (aeadMode) {
      pending.write(in, offset, length);
      if (!last) return new byte[0];
      buffer = pending.toByteArray();
      pending.reset();
      try {
        finish();
      } catch (CryptoException e) {
        throw e;
      } catch (Exception e) {
        throw new CryptoException(e.getMessage(), e);
      }
      return buffer;
    }
    if (streaming()) {
      byte[] out = new byte[length];
      transform(in, offset, length, out, 0);
      return out;
    }
    pending.write(in, offset, length);
    byte[] data = pending.toByteArray();
    pending.reset();
    if (last && encrypting) data = pad(data);
    int n = data.length / blockSize * blockSize;
    // A decryptor that removes padding keeps the last whole block until the last call.
    if (!last && !encrypting && padding != NO_PADDING && padding != ZEROS && n == data.length && n > 0) n -= blockSize;
    if (last && n != data.length)
      throw new CryptoException("Length of the data to " + (encrypting ? "encrypt" : "decrypt") + " is invalid.");
    byte[] out = new byte[n];
    for (int i = 0; i < n; i += blockSize) oneBlock(data, i, out, i);
    pending.write(data, n, data.length - n);
    return last && !encrypting ? unpad(out) : out;
  }

  private byte[] pad(byte[] data) {
    int rem = data.length % blockSize;
    int add;
    if (padding == NO_PADDING) return data;
    if (padding == ZEROS) add = rem == 0 ? 0 : blockSize - rem;
    else add = blockSize - rem;
    byte[] out = Arrays.copyOf(data, data.length + add);
    if (add == 0) return out;
    if (padding == PKCS7) Arrays.fill(out, data.length, out.length, (byte) add);
    else if (padding == ISO_10126) {
      System.arraycopy(RandomBytes.generate(add), 0, out, data.length, add);
    }
    if (padding != ZEROS) out[out.length - 1] = (byte) add;
    return out;
  }

  private byte[] unpad(byte[] data) {
    if (padding == NO_PADDING || padding == ZEROS || data.length == 0) return data;
    int add = data[data.length - 1] & 0xFF;
    if (add < 1 || add > blockSize || add > data.length)
      throw new CryptoException("Padding is invalid and cannot be removed.");
    if (padding == PKCS7 || padding == ANSI_X923) {
      for (int i = data.length - add; i < data.length - 1; i++)
        if ((data[i] & 0xFF) != (padding == PKCS7 ? add : 0))
          throw new CryptoException("Padding is invalid and cannot be removed.");
    }
    return Arrays.copyOf(data, data.length - add);
  }
}
