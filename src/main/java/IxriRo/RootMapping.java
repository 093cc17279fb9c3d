package IxriRo;

/**
 * A path placeholder ("%APPDATA%") and the folder it stands for.
 */
class RootMapping {
  final String prefix;
  final String directory;

  RootMapping(String prefix, String directory) {
    this.prefix = prefix;
    this.directory = directory;
  }
}
