package IxriRo;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesAzureBlobTest {
  @TempDir Path dir;

  private static List<String> names(AzureBlobFileOps ops) {
    List<String> l = new ArrayList<>();
    ops.getBlobs().forEach(b -> l.add(b.getName()));
    return l;
  }

  @Test
  void containerFolderUploadListRenameDelete() throws Exception {
    AzureBlobStandIn standIn = new AzureBlobStandIn();
    standIn.maxResults = 2;
    try {
      AzureBlobFileOps ops = new AzureBlobFileOps(null, null);
      ops.setBaseUrl(standIn.url());
      Path local = dir.resolve("in.txt");
      Files.writeString(local, "blob data");
      ops.setLocalFile(local.toString());
      ops.downloadFile("/box");          // creates the container
      ops.downloadFile("/box/logs");     // creates the folder blob "logs/"
      ops.uploadFile("/box/logs/a.txt");
      ops.uploadFile("/box/logs/b.txt");
      ops.uploadFile("/box/logs/old/c.txt");
      assertEquals(608, assertThrows(ProtocolException.class, () -> ops.uploadFile("/box/logs/a.txt")).getCode());
      assertEquals("blob data", new String(standIn.containers.get("box").get("logs/a.txt")));

      ops.traverse("/box/logs", false); // false: one level (the delimiter is set)
      assertEquals(List.of("logs/", "logs/a.txt", "logs/b.txt", "logs/old/"), names(ops));

      ops.renameItem("/box/logs/b.txt", "/box/logs/d.txt");
      assertEquals(List.of("logs/", "logs/a.txt", "logs/d.txt", "logs/old/c.txt"),
          new ArrayList<>(standIn.containers.get("box").keySet()));

      ops.deleteDirectory("/box/logs/old");
      ops.deleteFile("/box/logs/a.txt");
      assertEquals(List.of("logs/", "logs/d.txt"), new ArrayList<>(standIn.containers.get("box").keySet()));
      ops.overwriteFile("/box/logs");    // deletes the folder with every blob in it
      assertTrue(standIn.containers.get("box").isEmpty());
      assertEquals(604, assertThrows(ProtocolException.class, () -> ops.deleteFile("/box")).getCode());
    } finally {
      standIn.server.stop(0);
    }
  }

  @Test
  void folderDeleteAfterAnUnfinishedListingKeepsOtherBlobs() throws Exception {
    AzureBlobStandIn standIn = new AzureBlobStandIn();
    standIn.maxResults = 2;
    try {
      AzureBlobFileOps ops = new AzureBlobFileOps(null, null);
      ops.setBaseUrl(standIn.url());
      ops.downloadFile("/box");
      for (String n : new String[] {"a.txt", "b.txt", "c.txt", "logs/d.txt"})
        ops.uploadFile("/box/" + n);
      ops.setContainer("box");
      ops.listBlobs();                   // the first page only: a marker is left
      ops.deleteDirectory("/box/logs");
      assertEquals(List.of("a.txt", "b.txt", "c.txt"), new ArrayList<>(standIn.containers.get("box").keySet()));
    } finally {
      standIn.server.stop(0);
    }
  }
}
