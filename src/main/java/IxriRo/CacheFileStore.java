/*
 * Declares a FileService that also stores named entries grouped by folder. It adds operations to
 * add, remove, rename, list, test for, read and write entries, and to get an entry's path. Every
 * operation can throw IOException or CodedException.
 */
package IxriRo;

import java.io.IOException;

public interface CacheFileStore extends FileService {

    void putEntry(String folder, String name, String type) throws IOException, CodedException;

    void removeEntry(String folder, String name) throws IOException, CodedException;

    void renameEntry(String oldname, String newname) throws IOException, CodedException;

    CacheEntry[] listEntries(String folder, String table, String connectionString) throws IOException, CodedException;

    boolean hasEntry(String folder, String entry) throws IOException, CodedException;

    String readEntry(String folder, String entry) throws IOException, CodedException;

    String getEntryPath(String name) throws IOException, CodedException;

    void writeEntry(String folder, String entry, String content) throws IOException, CodedException;
}
