package IxriRo;

/**
 * Events of a compression engine: the names of the entries, each entry as it is reached, sizes,
 * data as it is produced, and flags. A receiver overrides the events it needs.
 */
public interface CompressionCallback
{
  default void onNames(String[] names, boolean[] flags) { }
  default void onEntries(String[] names, boolean[] done) { }
  default void onEntry(String varName, int originalSize, int compressedSize, String newName, boolean[] flags) { }
  default void onEntry(int index, boolean[] done) { }
  default void onCode(int index) { }
  default void onSize(int size) { }
  default void onRecord(String command, int size, int skip, String out, boolean[] done) { }
  default void onData(byte[] buffer, String encoding, long offset, int count) { }
  default void onFlags(int uncompressed, boolean[] flags) { }
}
