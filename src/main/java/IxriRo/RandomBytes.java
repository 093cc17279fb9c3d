package IxriRo;

import java.security.SecureRandom;

/** Random bytes for keys, IVs and nonces, from SecureRandom. */
public class RandomBytes {
  private static final SecureRandom RANDOM = new SecureRandom();

  public static byte[] generate(int count) {
    byte[] b = new byte[count];
    RANDOM.nextBytes(b);
    return b;
  }

  public static byte[] get(int count) {
    return generate(count);
  }
}
