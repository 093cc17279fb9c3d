package IxriRo;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesDriveTest {
  @TempDir Path dir;

  private static DriveStandIn.F byName(DriveStandIn s, String name) {
    return s.files.values().stream().filter(f -> f.name.equals(name)).findFirst().orElse(null);
  }

  @Test
  void pathsResolveThroughListingsAndFilesMove() throws Exception {
    DriveStandIn standIn = new DriveStandIn();
    standIn.pageSize = 1;
    try {
      DriveFileResolver drive = new DriveFileResolver(null, null, null);
      drive.setBaseUrl(standIn.url());
      drive.createEntry("", "docs");
      drive.createEntry("", "other");
      Path local = dir.resolve("in.txt");
      Files.write(local, new byte[6_000_000]);
      drive.upload("/docs", local.toString());
      assertEquals(2, standIn.chunks);  // 5 MB chunks
      assertEquals(6_000_000, byName(standIn, "in.txt").data.length);
      assertEquals(byName(standIn, "docs").id, byName(standIn, "in.txt").parent);

      List<String> listed = new ArrayList<>();
      DriveFileResolver fresh = new DriveFileResolver(null, null, e -> listed.add(e.getFile().getName()));
      fresh.setBaseUrl(standIn.url());
      assertTrue(fresh.exists("/docs/in.txt"));   // resolved page by page from the root
      assertFalse(fresh.exists("/docs/none.txt"));
      assertTrue(listed.contains("docs") && listed.contains("in.txt"), listed.toString());

      fresh.rename("/docs/in.txt", "renamed.txt");
      fresh.move("/docs/renamed.txt", "/other/moved.txt");
      DriveStandIn.F moved = byName(standIn, "moved.txt");
      assertEquals(byName(standIn, "other").id, moved.parent);
      fresh.trash("/other/moved.txt");
      assertTrue(moved.trashed);
      fresh.remove("/docs");
      assertNull(byName(standIn, "docs"));
      assertFalse(fresh.exists("/docs"));
    } finally {
      standIn.server.stop(0);
    }
  }

  @Test
  void removingAnUncachedPathLeavesItsFolder() throws Exception {
    DriveStandIn standIn = new DriveStandIn();
    try {
      DriveFileResolver drive = new DriveFileResolver(null, null, null);
      drive.setBaseUrl(standIn.url());
      drive.createEntry("", "docs");
      drive.createEntry("/docs", "sub");
      DriveFileResolver fresh = new DriveFileResolver(null, null, null);
      fresh.setBaseUrl(standIn.url());
      fresh.remove("/docs/sub");   // "/docs/sub" is not cached yet; only its parent resolves
      assertNotNull(byName(standIn, "docs"));
      assertNull(byName(standIn, "sub"));
    } finally {
      standIn.server.stop(0);
    }
  }
}
