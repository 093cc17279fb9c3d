package IxriRo;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesObjectStorageTest {
  @TempDir Path dir;

  private static List<String> names(StorageFileSystem fs) {
    List<String> l = new ArrayList<>();
    fs.getObjects().forEach(o -> l.add(o.getName()));
    return l;
  }

  @Test
  void bucketFolderUploadListCopyDownloadDelete() throws Exception {
    ObjectStorageStandIn standIn = new ObjectStorageStandIn();
    standIn.maxKeys = 2;
    try {
      StorageFileSystem fs = new StorageFileSystem(null, null, null);
      fs.setBaseUrl(standIn.url());
      Path local = dir.resolve("in.txt");
      Files.writeString(local, "hello");
      fs.setLocalFile(local.toString());
      fs.makeDirectory("/bkt");
      fs.makeDirectory("/bkt/docs");
      fs.uploadFile("/bkt/docs/a.txt", false);
      fs.uploadFile("/bkt/docs/sub/b.txt", false);
      fs.uploadFile("/bkt/docs/c.txt", false);
      ProtocolException e = assertThrows(ProtocolException.class, () -> fs.uploadFile("/bkt/docs/a.txt", false));
      assertEquals(608, e.getCode());

      fs.listFiles("/bkt/docs", false);
      assertEquals(List.of("docs/", "docs/a.txt", "docs/c.txt", "docs/sub/"), names(fs));
      fs.listFiles("/bkt/docs", true);
      assertEquals(List.of("docs/", "docs/a.txt", "docs/c.txt", "docs/sub/b.txt"), names(fs));

      fs.copyFile("/bkt/docs/a.txt", "/bkt/copy.txt");
      Path out = dir.resolve("out.txt");
      fs.setLocalFile(out.toString());
      fs.downloadFile("/bkt/copy.txt");
      assertEquals("hello", Files.readString(out));

      fs.deleteFile("/bkt/copy.txt");
      assertFalse(standIn.buckets.get("bkt").containsKey("copy.txt"));
      assertEquals(604, assertThrows(ProtocolException.class, () -> fs.deleteFile("/")).getCode());
    } finally {
      standIn.server.stop(0);
    }
  }
}
