package IxriRo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The keys a SignatureProvider may sign with, each a Certificate (public and private key). */
public class KeyInfo {
  private final List<Certificate> keys = new ArrayList<>();

  public KeyInfo(Certificate... keys) {
    this.keys.addAll(Arrays.asList(keys));
  }

  public List<Certificate> getKeys() {
    return keys;
  }
}
