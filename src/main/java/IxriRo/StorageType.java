package IxriRo;

/** Where ProtectedFile writes: LOCAL is a plain local file (no protection keys). */
public final class StorageType {
  public static final FileProtectionOptions LOCAL = new FileProtectionOptions();

  private StorageType() {
  }
}
