package IxriRo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RosettaNet (RNIF 2.0) requests are read and replies built and sent. */
class FormatsRosettaNetTest {

  static final String HEADERS = "x-RN-Version: RosettaNet/V02.00\r\nx-RN-Response-Type: sync\r\n"
      + "Content-Type: multipart/related; boundary=\"RNB\"; type=\"application/xml\"\r\n";

  static String part(String id, String type, String body) {
    return "--RNB\r\nContent-Type: " + type + "\r\nContent-ID: <" + id + ">\r\n\r\n" + body + "\r\n";
  }

  static final String BODY = part("preamble", "application/xml", "<!DOCTYPE Preamble SYSTEM \"Preamble.dtd\"><Preamble><standardName>RosettaNet</standardName></Preamble>")
      + part("delivery", "application/xml", "<DeliveryHeader><messageReceiverIdentification><PartnerIdentification><GlobalBusinessIdentifier>222222222"
          + "</GlobalBusinessIdentifier></PartnerIdentification></messageReceiverIdentification><messageSenderIdentification><PartnerIdentification>"
          + "<GlobalBusinessIdentifier>111111111</GlobalBusinessIdentifier></PartnerIdentification></messageSenderIdentification>"
          + "<messageTrackingID><InstanceIdentifier>T-1</InstanceIdentifier></messageTrackingID></DeliveryHeader>")
      + part("service", "application/xml", "<ServiceHeader><ProcessControl><GlobalProcessIndicatorCode>3A4</GlobalProcessIndicatorCode>"
          + "<pipInstanceId><InstanceIdentifier>PIP-9</InstanceIdentifier></pipInstanceId><pipVersion><VersionIdentifier>V02.00</VersionIdentifier></pipVersion>"
          + "<TransactionControl><GlobalTransactionCode>Request Purchase Order</GlobalTransactionCode></TransactionControl></ProcessControl></ServiceHeader>")
      + part("content", "application/xml", "<Pip3A4PurchaseOrderRequest><GlobalDocumentFunctionCode>Request</GlobalDocumentFunctionCode></Pip3A4PurchaseOrderRequest>")
      + "--RNB\r\nContent-Type: text/plain\r\nContent-Disposition: attachment; filename=\"terms.txt\"\r\n\r\nNet 30\r\n--RNB--\r\n";

  static RosettaNetMessage read(String headers, String body) {
    RosettaNetMessage rn = new RosettaNetMessage(null, null);
    rn.setContentString(headers);
    rn.readFromStream(new ByteArrayInputStream(body.getBytes(StandardCharsets.ISO_8859_1)));
    rn.prepareRequest();
    return rn;
  }

  @Test
  void requestsAreReadAndRepliesBuilt(@TempDir Path dir) throws Exception {
    RosettaNetMessage rn = read(HEADERS, BODY);
    assertEquals(1, rn.getVersion());
    assertEquals(0, rn.getResponseMode());
    assertEquals("111111111", rn.getSenderId());
    assertEquals("3A4", rn.getProcessCode());
    assertEquals("PIP-9", rn.getConversationId());
    assertEquals("Request Purchase Order", rn.config("TransactionCode"));
    assertEquals("Pip3A4PurchaseOrderRequest", rn.getDocumentType());
    assertEquals("Request", rn.getDocumentCode());
    assertTrue(rn.getServiceContent().startsWith("<Pip3A4PurchaseOrderRequest>"));
    assertEquals(1, rn.getAttachmentCount());
    ByteArrayOutputStream attachment = new ByteArrayOutputStream();
    rn.writeAttachment(0, attachment);
    assertEquals("Net 30", attachment.toString());
    assertEquals("terms.txt", rn.config("AttachmentFilename[0]"));

    rn.setDocument("<Pip3A4PurchaseOrderConfirmation/>");
    rn.prepareResponse();
    Path file = dir.resolve("reply.http");
    rn.config("responseToFile=" + file);
    rn.sendResponse(null);
    String reply = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
    int split = reply.indexOf("\r\n\r\n");
    RosettaNetMessage back = read(reply.substring(0, split + 2), reply.substring(split + 4));
    assertEquals("222222222", back.getSenderId(), "the reply comes from the receiver");
    assertEquals("3A4", back.getProcessCode());
    assertEquals("Pip3A4PurchaseOrderConfirmation", back.getDocumentType());
  }

  @Test
  void badRequestsAreRefused() {
    assertEquals(3001, assertThrows(ProtocolException.class, () -> new RosettaNetMessage(null, null).prepareRequest()).getCode());
    assertEquals(3003, assertThrows(ProtocolException.class, () -> read("Content-Type: text/plain\r\n", BODY)).getCode());
    assertEquals(3004, assertThrows(ProtocolException.class, () -> read(HEADERS.replace("V02.00", "V03.00"), BODY)).getCode());
    assertEquals(3004, assertThrows(ProtocolException.class, () -> read(HEADERS.replace("sync", "Sync"), BODY)).getCode());
    RosettaNetMessage v11 = new RosettaNetMessage(null, null);
    v11.setContentString("x-RN-Version: RosettaNet/V01.01\r\nContent-Type: multipart/related; boundary=\"RNB\"\r\n");
    v11.readFromStream(new ByteArrayInputStream(BODY.getBytes(StandardCharsets.ISO_8859_1)));
    v11.prepareRequest();
    assertEquals(702, assertThrows(ProtocolException.class, () -> v11.sendResponse(null)).getCode());
  }
}
