package IxriRo;

/** A range of legal key or block sizes in bits: min to max in steps of skip (0: one size). */
public class KeySize {
  public final int min, max, skip;

  public KeySize(int min, int max, int skip) {
    this.min = min;
    this.max = max;
    this.skip = skip;
  }

  public boolean allows(int bits) {
    if (bits < min || bits > max) return false;
    return skip == 0 ? bits == min || bits == max : (bits - min) % skip == 0;
  }

  /** True when one of sizes allows bits (or sizes is null). */
  public static boolean allows(KeySize[] sizes, int bits) {
    if (sizes == null) return true;
    for (KeySize s : sizes) if (s.allows(bits)) return true;
    return false;
  }
}
