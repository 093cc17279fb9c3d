package IxriRo;

import java.util.concurrent.ThreadFactory;

/**
 * Process-wide constants and switches of the protocol and crypto components.
 */
public class Constants {
  public static final byte[] EMPTY_BYTES = new byte[0];
  public static final byte[] EMPTY_BYTE_ARRAY = EMPTY_BYTES;
  public static final byte[] DEFAULT_BYTES = EMPTY_BYTES;
  /** The salt of the OpenPGP v6 HKDF steps (RFC 9580: none). */
  public static final byte[] hkdfSalt = EMPTY_BYTES;
  public static final byte[] DEFAULT_SERVER_EOL = {'\n'};
  public static final byte[] DEFAULT_LOCAL_EOL = System.lineSeparator().getBytes();
  /** FIPS mode needs a FIPS provider that is not available; it stays off. */
  public static boolean fipsMode = false;
  /** The factory of the engine's threads (ThreadFactoryConfig sets it); null for plain threads. */
  public static ThreadFactory threadFactory;
}
