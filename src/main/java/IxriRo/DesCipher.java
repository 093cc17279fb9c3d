package IxriRo;

import org.bouncycastle.crypto.engines.DESEngine;

/**
 * DES: the algorithm (64-bit key and block) and its block function on a 32-word key schedule
 * (the schedule and round function of BouncyCastle's DESEngine), used by DesBlockTransform.
 */
public class DesCipher extends SymmetricAlgorithm {

  public DesCipher() {
    setSizes(new KeySize(64, 64, 0), 64, 64);
  }

  @Override
  protected BlockCipherEngine newTransform(byte[] key, byte[] iv, int mode) {
    return new DesBlockTransform(key, iv, mode, padding, feedbackSize);
  }

  private static final class Engine extends DESEngine {
    int[] schedule(byte[] key) {
      return generateWorkingKey(true, key);
    }

    void apply(int[] schedule, byte[] data) {
      desFunc(schedule, data, 0, data, 0);
    }
  }

  private static final Engine ENGINE = new Engine();

  /** The encryption key schedule of the 8 key bytes at offset. */
  static void expandKey(byte[] key, int offset, int[] schedule) {
    byte[] k = java.util.Arrays.copyOfRange(key, offset, offset + 8);
    System.arraycopy(ENGINE.schedule(k), 0, schedule, 0, 32);
  }

  /** Encrypts the 8-byte block in place. */
  static void applyForward(byte[] data, int[] schedule) {
    ENGINE.apply(schedule, data);
  }

  /** Decrypts the 8-byte block in place: the same rounds with the subkeys in reverse order. */
  static void applyReverse(byte[] data, int[] schedule) {
    int[] reversed = new int[32];
    for (int i = 0; i < 16; i++) {
      reversed[2 * i] = schedule[30 - 2 * i];
      reversed[2 * i + 1] = schedule[31 - 2 * i];
    }
    ENGINE.apply(reversed, data);
  }
}
