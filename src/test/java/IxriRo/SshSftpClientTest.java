package IxriRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The SFTP client against OpenSSH's sshd (its internal-sftp). */
class SshSftpClientTest extends SshTestServer.Tests {
    static SftpClient client(String user) throws Exception {
        SftpClient sftp = new SftpClient(null, null);
        sftp.setHost("127.0.0.1");
        sftp.setPort(sshd.port);
        sftp.setUsername(user);
        sftp.configure(new PropertyRequest("SSHAcceptServerHostKeyFingerPrint", sshd.hostFingerprint()));
        sftp.setTimeout(20);
        return sftp;
    }

    static List<String> list(SftpClient sftp) {
        sftp.setRemoteFile("");
        sftp.listDirectory();
        List<String> names = new ArrayList<>();
        for (Object e : sftp.getDirectoryEntries()) {
            names.add(((DirectoryEntry) e).getFileName());
        }
        return names;
    }

    @Test
    void publicKeyLoginAndFileOperations() throws Exception {
        Path remote = Files.createDirectory(sshd.dir.resolve("remote"));
        Path local = Files.createDirectory(sshd.dir.resolve("local"));
        Files.write(local.resolve("up.txt"), "one\ntwo\nthree\n".getBytes(StandardCharsets.US_ASCII));
        SftpClient sftp = client(sshd.user);
        sftp.setHostKey(new Certificate(Certificate.PEM_KEY_BLOB, sshd.userKey(), "", ""));
        sftp.startAction(1);
        try {
            sftp.changeDirectory(remote.toString());
            sftp.setLocalFile(local.resolve("up.txt").toString());
            sftp.setRemoteFile("up.txt");
            sftp.startUpload();
            assertEquals("one\ntwo\nthree\n", Files.readString(remote.resolve("up.txt")));
            assertTrue(list(sftp).contains("up.txt"));

            SftpAttributes mode = new SftpAttributes();
            mode.setFlags(4);
            mode.setOctalPermissions("600");
            sftp.setRemoteFile("up.txt");
            sftp.setFileAttributes(mode);
            sftp.updateFileProperties();
            sftp.fetchFileAttributes();
            assertEquals(14L, sftp.getFileAttributes().getSize());
            assertEquals("100600", sftp.getFileAttributes().getOctalPermissions());
            // version 3 sends access then modification time, in whole seconds
            assertEquals(Files.getLastModifiedTime(remote.resolve("up.txt")).toMillis() / 1000 * 1000,
                sftp.getFileAttributes().getModifiedTime());

            sftp.setOverwriteEnabled(true);
            sftp.setLocalFile(local.resolve("down.txt").toString());
            sftp.startDownload();
            assertEquals("one\ntwo\nthree\n", Files.readString(local.resolve("down.txt")));

            // resume: the local file holds the first line, the rest is fetched from byte 4
            Files.write(local.resolve("part.txt"), "one\n".getBytes(StandardCharsets.US_ASCII));
            sftp.setLocalFile(local.resolve("part.txt").toString());
            sftp.setStartByte(4);
            sftp.startDownload();
            sftp.setStartByte(0);
            assertEquals("one\ntwo\nthree\n", Files.readString(local.resolve("part.txt")));

            sftp.renameRemoteFile("moved.txt");
            assertTrue(Files.exists(remote.resolve("moved.txt")));
            sftp.makeDirectories("sub");
            assertTrue(Files.isDirectory(remote.resolve("sub")));
            sftp.removeDirectory("sub");
            sftp.deleteRemoteFile("moved.txt");
            assertEquals(List.of(), list(sftp).stream().filter(n -> !n.startsWith(".")).toList());
        } finally {
            sftp.logoff();
        }
        assertFalse(sftp.isConnected());
    }

    @Test
    void passwordLoginAndWrongPasswordRefused() throws Exception {
        assumeTrue(SshTestServer.createPasswordUser(), "creating a password user needs root");
        SftpClient sftp = client(SshTestServer.PASSWORD_USER);
        sftp.setPassword(SshTestServer.PASSWORD);
        sftp.startAction(1);
        assertTrue(sftp.isConnected());
        assertTrue(list(sftp).contains("."));
        sftp.logoff();

        SftpClient wrong = client(SshTestServer.PASSWORD_USER);
        wrong.setPassword("not-the-password");
        ProtocolException e = assertThrows(ProtocolException.class, () -> wrong.startAction(1));
        // the server's answer: the methods it still allows
        assertTrue(e.getMessage().contains("Password authentication failed") && e.getMessage().contains("publickey"), e.getMessage());
        assertFalse(wrong.isConnected());
    }
}
