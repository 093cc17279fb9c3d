package IxriRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/** INSTALLLICENSE asks the licence server (its stand-in always refuses): no licence file is written. */
class ScriptLicenseActivatorTest {
  @Test
  void refusedLicenceWritesNoFile() throws Exception {
    File dir = Files.createTempDirectory("lic").toFile();
    LicenseActivator activator = new LicenseActivator();
    assertThrows(CodedException.class, () -> activator.writeLicenseFile(null, "a@b.c", null, dir.getPath()));
    try (LicenseServerStandIn server = new LicenseServerStandIn()) {
      System.setProperty("httpdownloader.host.activation.example", server.url());
      CodedException e = assertThrows(CodedException.class,
          () -> activator.writeLicenseFile("n", "a@b.c", "KEY", dir.getPath()));
      assertTrue(e.getMessage().startsWith("Invalid license data"), e.getMessage());
    } finally {
      System.clearProperty("httpdownloader.host.activation.example");
    }
    assertEquals(0, dir.list().length);
  }
}
