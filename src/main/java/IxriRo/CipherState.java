package IxriRo;

import org.bouncycastle.crypto.engines.Salsa20Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/** The Salsa20 key stream (BouncyCastle's engine): 64-byte blocks from key, nonce, counter and rounds. */
public class CipherState {
  private Salsa20Engine engine;

  public void init(byte[] key, byte[] nonce, long counter, int rounds) {
    engine = new Salsa20Engine(rounds);
    engine.init(true, new ParametersWithIV(new KeyParameter(key), nonce));
    if (counter != 0) engine.seekTo(counter * 64);
  }

  /** Overwrites block (64 bytes) with the next key stream block. */
  public void nextBlock(byte[] block) {
    java.util.Arrays.fill(block, (byte) 0);
    engine.processBytes(block, 0, block.length, block, 0);
  }
}
