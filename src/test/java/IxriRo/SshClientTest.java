package IxriRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import org.junit.jupiter.api.Test;

/** The SSH client against OpenSSH's sshd: exec, direct-tcpip, and the host key check. */
class SshClientTest extends SshTestServer.Tests {
    /** Collects what arrives on the channels. */
    static class Collector implements SshEventListener {
        final StringBuilder data = new StringBuilder();

        @Override
        public void onChannelData(String channelId, byte[] bytes, long remoteWindow) {
            data.append(new String(bytes, StandardCharsets.UTF_8));
        }
    }

    static SshClient login(Collector events, String fingerprint) throws Exception {
        return login(events, fingerprint, sshd.userKey());
    }

    static SshClient login(Collector events, String fingerprint, byte[] userKey) throws Exception {
        SshClient client = new SshClient(events, null);
        client.setUsername(sshd.user);
        client.setHostKey(new Certificate(Certificate.PEM_KEY_BLOB, userKey, "", ""));
        client.configure(new PropertyRequest("SSHAcceptServerHostKeyFingerPrint", fingerprint));
        client.setTimeout(20);
        client.connect("127.0.0.1", sshd.port);
        return client;
    }

    static void waitFor(SshClient client, Collector events, String text) {
        long end = System.currentTimeMillis() + 10000;
        while (!events.data.toString().contains(text) && System.currentTimeMillis() < end && client.isConnected()) {
            client.waitForEvents();
        }
    }

    @Test
    void execRunsCommandAndReturnsOutput() throws Exception {
        // with the RSA and the ECDSA PKCS#8 key
        for (byte[] key : new byte[][] {sshd.userKey(), sshd.userEcdsaKey()}) {
            Collector events = new Collector();
            SshClient client = login(events, sshd.hostFingerprint(), key);
            try {
                String channel = client.openSessionChannel("session");
                client.startService(channel, "exec", "echo exec-$((6*7))");
                waitFor(client, events, "exec-42");
                assertEquals("exec-42\n", events.data.toString());
            } finally {
                client.logoff();
            }
            assertFalse(client.isConnected());
        }
    }

    @Test
    void directTcpipReachesLocalPort() throws Exception {
        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread server = new Thread(() -> {
                try (Socket s = echo.accept()) {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    byte[] buf = new byte[4];
                    int n = in.readNBytes(buf, 0, 4);
                    out.write(("echo:" + new String(buf, 0, n, StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (Exception ignored) {
                }
            });
            server.start();
            Collector events = new Collector();
            SshClient client = login(events, sshd.hostFingerprint());
            try {
                // host and port to reach, then the originator's address and port
                String channel = client.openChannel("127.0.0.1", echo.getLocalPort(), "127.0.0.1", 0);
                client.sendChannelBytes(channel, "ping".getBytes(StandardCharsets.US_ASCII));
                waitFor(client, events, "echo:ping");
                assertEquals("echo:ping", events.data.toString());
                // sshd refuses a channel to a closed port; the channel is dropped
                int closed;
                try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                    closed = s.getLocalPort();
                }
                int open = client.getChannels().size();
                assertThrows(ProtocolException.class, () -> client.openChannel("127.0.0.1", closed, "127.0.0.1", 0));
                assertEquals(open, client.getChannels().size());
            } finally {
                client.logoff();
            }
            server.join(5000);
        }
    }

    @Test
    void exitSignalFieldsAreRead() throws Exception {
        String[] fields = new String[3];
        Collector events = new Collector() {
            @Override
            public void onChannelCommand(String channelId, String requestType, byte[] data, boolean[] accept) {
                if (requestType.equals("exit-signal")) {
                    fields[0] = SshRequestFormats.parseFieldAsString(data, "signalName");
                    fields[1] = SshRequestFormats.parseFieldAsString(data, "coreDumped");
                    fields[2] = SshRequestFormats.parseFieldAsString(data, "language");
                }
            }
        };
        SshClient client = login(events, sshd.hostFingerprint());
        try {
            client.startService(client.openSessionChannel("session"), "exec", "kill -TERM $$");
            long end = System.currentTimeMillis() + 10000;
            while (fields[0] == null && System.currentTimeMillis() < end && client.isConnected()) {
                client.waitForEvents();
            }
        } finally {
            client.logoff();
        }
        assertEquals("TERM", fields[0]);
        assertEquals("false", fields[1]);
        assertEquals("", fields[2]);
    }

    @Test
    void ed25519KeyLogsIn() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Certificate key = new Certificate(pair.getPublic(), pair.getPrivate());
        Files.writeString(sshd.dir.resolve("authorized_keys"),
            "ssh-ed25519 " + Base64.getEncoder().encodeToString(key.getPublicKeyBlob()) + "\n", StandardOpenOption.APPEND);
        SshClient client = new SshClient(new Collector(), null);
        client.setUsername(sshd.user);
        client.setHostKey(key);
        client.configure(new PropertyRequest("SSHAcceptServerHostKeyFingerPrint", sshd.hostFingerprint()));
        // both EdDSA names are allowed; the key's own is the one to sign with
        client.configure(new PropertyRequest("SSHPubKeyAuthSigAlgorithms", "ssh-ed448,ssh-ed25519"));
        client.setTimeout(20);
        try {
            client.connect("127.0.0.1", sshd.port);
            assertTrue(client.isConnected());
        } finally {
            client.logoff();
        }
    }

    @Test
    void separateAuthListenerVerifiesHostKey() throws Exception {
        String[] seen = new String[1];
        SshClient client = new SshClient(new Collector(), new AuthEventListener() {
            @Override
            public void onHostKeyVerify(byte[] hostKey, String fingerprint, String hostKeyAlgorithm, String subject,
                    String issuer, String rootSubject, boolean[] accept) {
                seen[0] = fingerprint;
                accept[0] = true;
            }
        });
        client.setUsername(sshd.user);
        client.setHostKey(new Certificate(Certificate.PEM_KEY_BLOB, sshd.userKey(), "", ""));
        client.setTimeout(20);
        try {
            client.connect("127.0.0.1", sshd.port);
            assertTrue(client.isConnected());
        } finally {
            client.logoff();
        }
        assertEquals(sshd.hostFingerprint(), seen[0]);
    }

    @Test
    void unknownHostKeyIsRejected() throws Exception {
        ProtocolException e = assertThrows(ProtocolException.class,
            () -> login(new Collector(), "SHA256:AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"));
        assertTrue(e.getMessage().contains("host key has been rejected"), e.getMessage());
    }
}
