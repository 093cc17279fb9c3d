package IxriRo;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * An OpenSSH sshd of the tests' own on 127.0.0.1: a temporary folder with its config, an ed25519
 * host key and an RSA and an ECDSA user key (PKCS#8) that the current user logs in with; stopped by close().
 * Tests that need it are skipped where sshd is not installed.
 */
final class SshTestServer implements AutoCloseable {
    static final String SSHD = "/usr/sbin/sshd";
    /** The user the password tests create when running as root. */
    static final String PASSWORD_USER = "sshtestuser";
    static final String PASSWORD = "Test-Pass-1";

    /** The base of a test class that runs against one sshd, started before its tests and stopped after. */
    abstract static class Tests {
        static SshTestServer sshd;

        @BeforeAll
        static void start() throws Exception {
            sshd = new SshTestServer();
        }

        @AfterAll
        static void stop() throws Exception {
            if (sshd != null) {
                sshd.close();
            }
        }
    }

    final Path dir;
    final int port;
    final String user = System.getProperty("user.name");
    private final Process process;

    SshTestServer() throws Exception {
        assumeTrue(new File(SSHD).canExecute(), "OpenSSH sshd is not installed");
        dir = Files.createTempDirectory("sshd-test");
        run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", dir.resolve("host_ed25519").toString());
        run("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-m", "PKCS8", "-N", "", "-f", dir.resolve("user_rsa").toString());
        run("ssh-keygen", "-q", "-t", "ecdsa", "-b", "256", "-m", "PKCS8", "-N", "", "-f", dir.resolve("user_ecdsa").toString());
        Files.write(dir.resolve("authorized_keys"), (Files.readString(dir.resolve("user_rsa.pub")) + Files.readString(dir.resolve("user_ecdsa.pub"))).getBytes(StandardCharsets.US_ASCII));
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String config = "Port " + port + "\nListenAddress 127.0.0.1\nHostKey " + dir.resolve("host_ed25519")
            + "\nPidFile " + dir.resolve("sshd.pid") + "\nAuthorizedKeysFile " + dir.resolve("authorized_keys")
            + "\nStrictModes no\nUsePAM no\nPasswordAuthentication yes\nKbdInteractiveAuthentication no"
            + "\nPermitRootLogin yes\nAllowTcpForwarding yes\nSubsystem sftp internal-sftp\n";
        Files.write(dir.resolve("sshd_config"), config.getBytes(StandardCharsets.US_ASCII));
        new File("/run/sshd").mkdirs();
        process = new ProcessBuilder(SSHD, "-f", dir.resolve("sshd_config").toString(), "-D", "-e")
            .redirectErrorStream(true).redirectOutput(dir.resolve("sshd.log").toFile()).start();
        long end = System.currentTimeMillis() + 10000;
        while (!new String(Files.readAllBytes(dir.resolve("sshd.log")), StandardCharsets.UTF_8).contains("listening")) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("sshd did not start: " + new String(Files.readAllBytes(dir.resolve("sshd.log"))));
            }
            Thread.sleep(50);
        }
    }

    byte[] userKey() throws IOException {
        return Files.readAllBytes(dir.resolve("user_rsa"));
    }

    byte[] userEcdsaKey() throws IOException {
        return Files.readAllBytes(dir.resolve("user_ecdsa"));
    }

    /** The host key's SHA256 fingerprint as ssh-keygen prints it. */
    String hostFingerprint() throws Exception {
        String line = run("ssh-keygen", "-l", "-E", "sha256", "-f", dir.resolve("host_ed25519.pub").toString());
        return line.split(" ")[1];
    }

    /** Creates the password user when running as root; false (the test skips) otherwise. */
    static boolean createPasswordUser() throws Exception {
        if (!"root".equals(System.getProperty("user.name"))) {
            return false;
        }
        Process p = new ProcessBuilder("id", PASSWORD_USER).start();
        if (p.waitFor() != 0) {
            run("useradd", "-m", PASSWORD_USER);
        }
        Process c = new ProcessBuilder("chpasswd").start();
        c.getOutputStream().write((PASSWORD_USER + ":" + PASSWORD + "\n").getBytes(StandardCharsets.US_ASCII));
        c.getOutputStream().close();
        return c.waitFor() == 0;
    }

    static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(30, TimeUnit.SECONDS) || p.exitValue() != 0) {
            throw new IllegalStateException(String.join(" ", command) + " failed: " + out);
        }
        return out;
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor(5, TimeUnit.SECONDS);
        run("rm", "-rf", dir.toString());
    }
}
