package IxriRo;

/**
 * Loads and initializes classes through a given class loader.
 */
public final class ClassLoaderSupport {
  private ClassLoaderSupport() {
  }

  /** Loads and initializes the class; a class that can't be found throws WrappedException. */
  public static void loadClass(String name, ClassLoader loader) {
    try {
      Class.forName(name, true, loader);
    } catch (ClassNotFoundException e) {
      throw new WrappedException(e);
    }
  }
}
