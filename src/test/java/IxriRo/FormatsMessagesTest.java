package IxriRo;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** OFTP end-to-end response commands (EERP "E", NERP "N") and MIME parts are built and read. */
class FormatsMessagesTest {

  static VirtualFileHeader header() {
    VirtualFileHeader h = new VirtualFileHeader();
    h.setFileName("INVOICES.EDI");
    h.setDateTime("2024-03-05 13:45:01", 2);
    h.setDestination("O0013000000RECEIVER");
    h.setOriginator("O0013000000SENDER");
    return h;
  }

  @Test
  void oftpCommandsAreBuiltAndRead() throws Exception {
    CommandBuilder e = new CommandBuilder(false);
    header().writeEnvelope(e, 2, null, null, false);
    byte[] eerp = e.toByteArray();
    assertEquals(106, eerp.length);
    assertEquals("EINVOICES.EDI              ", new String(eerp, 0, 27, StandardCharsets.ISO_8859_1));
    VirtualFileHeader read = new VirtualFileHeader();
    read.parse(eerp, 0, 2);
    assertEquals("INVOICES.EDI", read.getFileName());
    assertEquals("O0013000000SENDER", read.getOriginator());
    assertEquals("2024-03-05 13:45:01", read.encode(""));

    VirtualFileHeader refused = header();
    refused.setReasonCode(3);
    refused.setReasonText("Invalid file");
    CommandBuilder n = new CommandBuilder(false);
    refused.writeNotice(n, 2, null, null, false);
    VirtualFileHeader nerp = new VirtualFileHeader();
    nerp.parseExtended(n.toByteArray(), 0, 2);
    assertEquals(3, nerp.getReasonCode());
    assertEquals("Invalid file", nerp.getReasonText());
    assertEquals("O0013000000SENDER", nerp.getCreator(), "an empty creator becomes the originator");
    // OFTP 1 has a 6-digit date and time, so the fields after them sit 3 bytes earlier
    refused.setDateTime("2024-03-05 13:45:01", 1);
    CommandBuilder n1 = new CommandBuilder(false);
    refused.writeNotice(n1, 1, null, null, false);
    VirtualFileHeader nerp1 = new VirtualFileHeader();
    nerp1.parseExtended(n1.toByteArray(), 0, 1);
    assertEquals("O0013000000SENDER", nerp1.getOriginator());
    assertEquals("Invalid file", nerp1.getReasonText());

    // OFTP 2: attributes and a signature travel as length-prefixed blocks; the signature is a CMS
    // SignedData enclosing the header fields, without the certificate
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(getClass().getResourceAsStream("/crypto/store.p12"), "secret".toCharArray());
    X509Certificate cert = (X509Certificate) ks.getCertificate("mykey");
    VirtualFileHeader signed = header();
    signed.setAttributes("0102");
    CommandBuilder s = new CommandBuilder(false);
    signed.writeEnvelope(s, 3, new CertificateWithKey(cert, (PrivateKey) ks.getKey("mykey", "secret".toCharArray())), null, false);
    VirtualFileHeader back = new VirtualFileHeader();
    back.parse(s.toByteArray(), 0, 3);
    assertArrayEquals(new byte[] {1, 2}, back.getAttributes());
    DerDecoder d = new DerDecoder(back.getAuxiliaryData());
    d.beginSequence();
    assertEquals("1.2.840.113549.1.7.2", d.readOid());
    d.beginConstructed(0xA0);
    d.beginSequence();
    d.readInteger();
    d.readEncoded(); // digest algorithms
    d.beginSequence();
    assertEquals("1.2.840.113549.1.7.1", d.readOid());
    d.beginConstructed(0xA0);
    byte[] content = d.readOctetString();
    assertArrayEquals(signed.toBytes(3), content);
    d.endConstructed();
    d.endSequence();
    d.beginConstructed(0x31); // signer infos: no certificates before them
    d.beginSequence();
    d.readInteger();
    d.readEncoded(); // issuer and serial number
    d.readEncoded(); // digest algorithm
    d.readEncoded(); // signature algorithm
    Signature verify = Signature.getInstance("SHA256withECDSA");
    verify.initVerify(cert.getPublicKey());
    verify.update(content);
    assertTrue(verify.verify(d.readOctetString()));

    // version 3 with empty attributes still carries its auxiliary data; a NERP reason is UTF-8
    VirtualFileHeader plain = header();
    plain.setAuxiliaryData("0A0B");
    plain.setReasonCode(3);
    plain.setReasonText("Datei ung\u00fcltig");
    CommandBuilder e3 = new CommandBuilder(false), n3 = new CommandBuilder(false);
    plain.writeEnvelope(e3, 3, null, null, true);
    plain.writeNotice(n3, 3, null, null, true);
    VirtualFileHeader eerp3 = new VirtualFileHeader(), nerp3 = new VirtualFileHeader();
    eerp3.parse(e3.toByteArray(), 0, 3);
    nerp3.parseExtended(n3.toByteArray(), 0, 3);
    assertArrayEquals(new byte[] {10, 11}, eerp3.getAuxiliaryData());
    assertArrayEquals(new byte[] {10, 11}, nerp3.getAuxiliaryData());
    assertEquals("Datei ung\u00fcltig", nerp3.getReasonText());

    VirtualFileHeader tooLong = header();
    tooLong.setFileName("X".repeat(27));
    assertThrows(ProtocolException.class, () -> tooLong.writeEnvelope(new CommandBuilder(false), 2, null, null, false));
  }

  @Test
  void mimePartsKeepTypeCharsetAndName() {
    MimePart part = new MimePart("Hello".getBytes(), "application/edifact; name=\"order.edi\"; charset=\"iso-8859-1\"", "\"order.edi\"");
    assertEquals("iso-8859-1", part.getCharset());
    assertEquals("order.edi", part.getFileName());
    part.setContent(null);
    assertEquals(0, part.getContent().length);
    MimePart file = new MimePart("/tmp/in/rfc.x12", "application/edi-x12");
    assertEquals("rfc.x12", file.getFileName());
    assertNull(file.getCharset());
  }

  @Test
  void mimeMessagesMatchPythonsEmailPackage() throws Exception {
    MessageFileList out = new MessageFileList();
    out.setBody("This is a multi-part message.");
    out.addFileWithContent("order.edi", "UNB+UNOA:3+A+B'");
    out.setFileMimeType(0, "application/edifact");
    out.setFileContentId(0, "<part1@example>");
    out.addFileNamed("photo.bin");
    out.setFileData(1, new byte[] {0, (byte) 0xFF, 10, 13, 65});
    out.setFileMimeType(1, "application/octet-stream");
    out.setEncoded(true);
    java.io.ByteArrayOutputStream built = new java.io.ByteArrayOutputStream();
    out.writeTo(built);
    String script = "import sys,email\nm=email.message_from_bytes(sys.stdin.buffer.read())\n"
        + "print(m.get_content_type(), m.preamble)\n"
        + "for p in m.walk():\n  if p.is_multipart(): continue\n  print(p.get_content_type(), p.get_filename(), p['Content-ID'], list(p.get_payload(decode=True)))";
    assertEquals("multipart/mixed This is a multi-part message.\n"
        + "application/edifact order.edi <part1@example> " + java.util.Arrays.toString("UNB+UNOA:3+A+B'".getBytes()) + "\n"
        + "application/octet-stream photo.bin None [0, 255, 10, 13, 65]\n",
        new String(FormatsCompressionTest.run(built.toByteArray(), "python3", "-c", script), StandardCharsets.UTF_8));

    String make = "import sys\nfrom email.mime.multipart import MIMEMultipart\nfrom email.mime.text import MIMEText\n"
        + "from email.mime.application import MIMEApplication\nm=MIMEMultipart()\nm.preamble='pre'\n"
        + "m.attach(MIMEText('caf\\u00e9 line','plain','utf-8'))\na=MIMEApplication(bytes(range(256)),Name='all.bin')\n"
        + "a['Content-Description']='every byte'\nm.attach(a)\nsys.stdout.buffer.write(m.as_bytes(policy=m.policy.clone(linesep='\\r\\n')))";
    byte[] fromPython = FormatsCompressionTest.run(new byte[0], "python3", "-c", make);
    List<Integer> seen = new ArrayList<>();
    MessageFileList in = new MessageFileList(new FileListener() {
      public void onIndex(int fileIndex) { seen.add(fileIndex); }
    });
    in.readFrom(new java.io.ByteArrayInputStream(fromPython));
    assertEquals(List.of(0, 1), seen);
    assertEquals("pre", in.getBody());
    assertEquals(2, in.getFileCount());
    assertEquals("caf\u00e9 line", new String(in.getFileData(0), StandardCharsets.UTF_8));
    assertEquals("all.bin", in.getFileName(1));
    assertEquals("every byte", in.getFileDescription(1));
    byte[] all = new byte[256];
    for (int i = 0; i < 256; i++) all[i] = (byte) i;
    assertArrayEquals(all, in.getFileData(1));
    assertThrows(SettingsRuntimeException.class, () -> new MessageFileList().readFrom(
        new java.io.ByteArrayInputStream("Content-Type: multipart/mixed; boundary=x\r\n\r\nno parts".getBytes())));
  }
}
