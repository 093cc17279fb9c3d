package IxriRo;

import org.bouncycastle.crypto.engines.ChaCha7539Engine;
import org.bouncycastle.crypto.engines.ChaChaEngine;
import org.bouncycastle.crypto.engines.Salsa20Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * The ChaCha20 key stream (BouncyCastle's engines): variant 0 with a 12-byte nonce (RFC 7539),
 * 1 with the original 8-byte nonce; 64-byte blocks.
 */
public class KeystreamGenerator {
  private Salsa20Engine engine;

  public void init(byte[] nonce, byte[] key, long counter, int rounds, int variant) {
    engine = variant == 1 ? new ChaChaEngine(rounds) : new ChaCha7539Engine();
    engine.init(true, new ParametersWithIV(new KeyParameter(key), nonce));
    if (counter != 0) engine.seekTo(counter * 64);
  }

  /** Overwrites block with the next key stream bytes. */
  public void generate(byte[] block) {
    byte[] zeros = new byte[block.length];
    engine.processBytes(zeros, 0, zeros.length, block, 0);
  }
}
