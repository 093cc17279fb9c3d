package IxriRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The project's own SFTP server serving a folder, driven by OpenSSH's sftp client. */
class SshSftpServerTest {
    @TempDir
    Path dir;
    SftpServer server;

    @BeforeEach
    void start() throws Exception {
        assumeTrue(new File("/usr/bin/sftp").canExecute(), "OpenSSH sftp is not installed");
        KeyPair hostKey = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        server = new SftpServer() {
            @Override
            protected void onAuthRequest(String connection, String user, String service, String method, String data,
                    boolean[] accept, boolean[] partialSuccess, String[] availableMethods, String keyAlgorithm) {
                accept[0] = user.equals("tester") && method.equals("password") && data.equals("secret");
            }
        };
        server.setHostKey(new Certificate(hostKey.getPublic(), hostKey.getPrivate()));
        server.setAuthMethods("password");
        Files.createDirectories(dir.resolve("root"));
        Files.createDirectories(dir.resolve("client"));
        server.setRootDirectory(dir.resolve("root").toString());
        server.start();
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs sftp in batch mode with the password given through SSH_ASKPASS; returns exit code and output. */
    String[] sftp(String password, String... commands) throws Exception {
        Path askpass = dir.resolve("askpass.sh");
        Files.write(askpass, ("#!/bin/sh\necho " + password + "\n").getBytes(StandardCharsets.US_ASCII));
        askpass.toFile().setExecutable(true);
        Path batch = dir.resolve("batch");
        Files.write(batch, (String.join("\n", commands) + "\n").getBytes(StandardCharsets.US_ASCII));
        ProcessBuilder pb = new ProcessBuilder("sftp", "-o", "BatchMode=no", "-o", "StrictHostKeyChecking=no",
            "-o", "UserKnownHostsFile=/dev/null", "-o", "PreferredAuthentications=password",
            "-P", "" + server.getLocalPort(), "-b", batch.toString(), "tester@127.0.0.1");
        pb.environment().put("SSH_ASKPASS", askpass.toString());
        pb.environment().put("SSH_ASKPASS_REQUIRE", "force");
        pb.environment().put("DISPLAY", "none");
        pb.directory(dir.toFile()).redirectErrorStream(true);
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(30, TimeUnit.SECONDS), "sftp did not finish");
        return new String[] { "" + p.exitValue(), out };
    }

    @Test
    void sftpClientListsPutsAndGets() throws Exception {
        Files.write(dir.resolve("root/served.txt"), "served\n".getBytes(StandardCharsets.US_ASCII));
        Files.write(dir.resolve("client/put.txt"), "uploaded\n".getBytes(StandardCharsets.US_ASCII));
        Files.write(dir.resolve("outside.txt"), "secret\n".getBytes(StandardCharsets.US_ASCII));
        String[] r = sftp("secret", "ls -l", "put client/put.txt", "get served.txt client/got.txt",
            "-get ../outside.txt client/escaped.txt", "ls");
        assertEquals("0", r[0], r[1]);
        assertTrue(r[1].contains("served.txt"), r[1]);
        assertEquals("uploaded\n", Files.readString(dir.resolve("root/put.txt")));
        assertEquals("served\n", Files.readString(dir.resolve("client/got.txt")));
        // the served folder is the client's root: ".." does not leave it
        assertFalse(Files.exists(dir.resolve("client/escaped.txt")));
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        String[] r = sftp("wrong", "ls");
        assertNotEquals("0", r[0]);
        assertTrue(r[1].contains("Permission denied"), r[1]);
    }
}
