package IxriRo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesProfilePackageTest {
  @TempDir Path dir;

  private void run(String tool, String... args) throws Exception {
    String[] cmd = new String[args.length + 1];
    cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + tool;
    System.arraycopy(args, 0, cmd, 1, args.length);
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor(), out);
  }

  private Path archive(String name, String profile) throws Exception {
    Path zip = dir.resolve(name);
    try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip))) {
      z.putNextEntry(new ZipEntry("box.rsd"));
      z.write(profile.getBytes("UTF-8"));
      z.closeEntry();
    }
    return zip;
  }

  @Test
  void signedProfileArchiveVerifiesAndRejectsAChangedEntry() throws Exception {
    Path ks = dir.resolve("ks.p12");
    run("keytool", "-genkeypair", "-keystore", ks.toString(), "-storepass", "secret1", "-alias", "p",
        "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Profile Signer", "-validity", "30");
    Path signed = archive("good.APIP", "<api:script/>");
    run("jarsigner", "-keystore", ks.toString(), "-storepass", "secret1", signed.toString(), "p");

    ProfilePackage pkg = new ProfilePackage(signed.toString());
    assertEquals("<api:script/>", pkg.getSetting("box.rsd", true));
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(new FileInputStream(ks.toFile()), "secret1".toCharArray());
    byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(store.getCertificate("p").getEncoded());
    assertEquals(StringUtils.toHex(sha1).toLowerCase(), pkg.getConnectionString(false).toLowerCase());

    // The same signature files over other profile text: the entry digest no longer matches.
    Path tampered = dir.resolve("tampered.APIP");
    try (java.util.zip.ZipFile good = new java.util.zip.ZipFile(signed.toFile());
        ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(tampered))) {
      for (ZipEntry e : java.util.Collections.list(good.entries())) {
        z.putNextEntry(new ZipEntry(e.getName()));
        z.write(e.getName().equals("box.rsd") ? "<api:script>changed</api:script>".getBytes()
            : good.getInputStream(e).readAllBytes());
        z.closeEntry();
      }
    }
    Exception e = assertThrows(Exception.class, () -> new ProfilePackage(tampered.toString()).getSetting("box.rsd", true));
    assertTrue(e.getMessage().contains("Invalid signature digest for 'box.rsd'"), e.getMessage());
  }

  @Test
  void profileArchiveAtAnHttpAddressIsCachedAndRead() throws Exception {
    byte[] zip = Files.readAllBytes(archive("web.APIP", "<api:script/>"));
    com.sun.net.httpserver.HttpServer server =
        com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/web.APIP", x -> {
      x.sendResponseHeaders(200, zip.length);
      x.getResponseBody().write(zip);
      x.close();
    });
    server.start();
    try {
      ProfilePackage pkg = new ProfilePackage("http://127.0.0.1:" + server.getAddress().getPort() + "/web.APIP");
      assertEquals("<api:script/>", pkg.getSetting("box.rsd", false));
    } finally {
      server.stop(0);
    }
  }
}
