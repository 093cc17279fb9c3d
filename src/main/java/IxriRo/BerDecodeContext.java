package IxriRo;

/** Options of a BER decode: whether indefinite lengths are accepted (they are by default). */
public class BerDecodeContext {
  public boolean allowIndefinite = true;
}
