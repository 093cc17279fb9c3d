package IxriRo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads a ZIP archive from a stream: lists its entries and hands the data of the entries asked
 * for to an ExtractionListener. Options ("name=value"): FilenamesCaseSensitive (default true)
 * decides how extractAll matches names; the data always goes to the listener, never to files.
 */
public class ArchiveReader {
  private final ExtractionListener listener;
  private final Hashtable<String, String> options = new Hashtable<String, String>();
  private InputStream input;
  private List<String> names;
  private List<byte[]> contents;
  private int current = -1;

  public ArchiveReader(ExtractionListener listener, Object owner) {
    this.listener = listener;
  }

  public void open(InputStream input) {
    this.input = input;
    this.names = null;
    this.contents = null;
  }

  public void close() throws IOException {
    names = null;
    contents = null;
    input = null;
  }

  public void setOption(String option) {
    int eq = option.indexOf('=');
    if (eq > 0) {
      options.put(option.substring(0, eq).trim().toLowerCase(), option.substring(eq + 1).trim());
    }
  }

  /** Reads the entry list (and the entries) once; a broken archive is reported to the listener. */
  public void loadEntries() {
    if (names != null) {
      return;
    }
    names = new ArrayList<String>();
    contents = new ArrayList<byte[]>();
    try {
      ZipInputStream zip = new ZipInputStream(input);
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null) {
        if (!entry.isDirectory()) {
          names.add(entry.getName());
          contents.add(zip.readAllBytes());
        }
      }
      listener.onNames(names.toArray(new String[0]), new boolean[1]);
    } catch (IOException e) {
      listener.onError(e.getMessage(), 1, -1, "", new boolean[1]);
    }
  }

  public int getEntryCount() {
    loadEntries();
    return names.size();
  }

  public String getEntryName(int index) {
    loadEntries();
    current = index;
    return names.get(index);
  }

  /** The name of the entry last read by getEntryName. */
  public String getCurrentEntryName() {
    return current < 0 ? null : names.get(current);
  }

  /** Extracts the entries named in the '|'-separated list, in archive order. */
  public void extractAll(String fileNames) {
    loadEntries();
    boolean caseSensitive = !"false".equalsIgnoreCase(options.get("filenamescasesensitive"));
    String[] wanted = fileNames.split("\\|");
    for (int i = 0; i < names.size(); i++) {
      String name = names.get(i);
      boolean match = false;
      for (String w : wanted) {
        match |= caseSensitive ? name.equals(w) : name.equalsIgnoreCase(w);
      }
      if (!match) {
        continue;
      }
      boolean[] cancel = new boolean[1];
      listener.onFileStart(i, cancel);
      if (cancel[0]) {
        return;
      }
      listener.onData(contents.get(i), name, 0, 0);
      listener.onFileEnd(i);
    }
  }
}
