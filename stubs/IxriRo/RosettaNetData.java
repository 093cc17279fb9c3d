package IxriRo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the RosettaNet (RNIF) engine behind RosettaNetMessage: the product's engine, with
 * signing, encryption and the full RNIF rules, is not part of this code and no package serves it.
 * This one reads a received RNIF message (a MIME multipart/related body: preamble, delivery
 * header, service header, service content, then attachments, parsed by the MessageEngine
 * stand-in), takes the partner ids, process and transaction codes from the XML headers, and
 * builds a reply with the same four parts, sender and receiver swapped and the given document as
 * service content. Everything else is kept as plain properties.
 */
public class RosettaNetData
{
  /** Receives the document that a reply carries as service content. */
  public static class ResponseBuilder
  {
    private Object document;

    public void setDocument(Object document)
    {
      this.document = document;
    }
  }

  private final Map<String, String> values = new HashMap<String, String>();
  private final Map<String, Certificate> certificates = new HashMap<String, Certificate>();
  private final Vector attachments = new Vector();
  private final ResponseBuilder responseBuilder = new ResponseBuilder();
  private final Vector headerList = new Vector();
  private final Vector headerEntries = new Vector();
  private String serviceHeader = "";
  private String preamble = "";
  private String encoding = "";
  private byte[] responseBytes = new byte[0];
  private long requestLength;

  public RosettaNetData(Object context)
  {
  }

  private String text(String name)
  {
    String v = values.get(name);
    return v == null ? "" : v;
  }

  private boolean flag(String name)
  {
    return "true".equals(values.get(name));
  }

  private int number(String name)
  {
    String v = values.get(name);
    return v == null ? 0 : Integer.parseInt(v);
  }

  /** Keeps a property as text; null is kept as "". */
  private void put(String name, Object v)
  {
    values.put(name, v == null ? "" : String.valueOf(v));
  }

  public String getAttachmentName() { return text("AttachmentName"); }
  public void setAttachmentName(String v) { put("AttachmentName", v); }
  public String getAttachmentOutputPath() { return text("AttachmentOutputPath"); }
  public void setAttachmentOutputPath(String v) { put("AttachmentOutputPath", v); }
  public String getAttachmentType() { return text("AttachmentType"); }
  public void setAttachmentType(String v) { put("AttachmentType", v); }
  public String getContactName() { return text("ContactName"); }
  public void setContactName(String v) { put("ContactName", v); }
  public String getContentLocation() { return text("ContentLocation"); }
  public void setContentLocation(String v) { put("ContentLocation", v); }
  public String getContentType() { return text("ContentType"); }
  public void setContentType(String v) { put("ContentType", v); }
  public String getConversationId() { return text("ConversationId"); }
  public void setConversationId(String v) { put("ConversationId", v); }
  public String getCorrelationId() { return text("CorrelationId"); }
  public void setCorrelationId(String v) { put("CorrelationId", v); }
  public String getDigestAlgorithm() { return text("DigestAlgorithm"); }
  public void setDigestAlgorithm(String v) { put("DigestAlgorithm", v); }
  public String getDocumentType() { return text("DocumentType"); }
  public void setDocumentType(String v) { put("DocumentType", v); }
  public String getDocumentVersion() { return text("DocumentVersion"); }
  public void setDocumentVersion(String v) { put("DocumentVersion", v); }
  public String getErrorCode() { return text("ErrorCode"); }
  public void setErrorCode(String v) { put("ErrorCode", v); }
  public String getFromLocation() { return text("FromLocation"); }
  public void setFromLocation(String v) { put("FromLocation", v); }
  public String getFromPartnerClassificationCode() { return text("FromPartnerClassificationCode"); }
  public void setFromPartnerClassificationCode(String v) { put("FromPartnerClassificationCode", v); }
  public String getFromPartnerName() { return text("FromPartnerName"); }
  public void setFromPartnerName(String v) { put("FromPartnerName", v); }
  public String getFromPartnerType() { return text("FromPartnerType"); }
  public void setFromPartnerType(String v) { put("FromPartnerType", v); }
  public String getGlobalProcessCode() { return text("GlobalProcessCode"); }
  public void setGlobalProcessCode(String v) { put("GlobalProcessCode", v); }
  public String getMessageStatus() { return text("MessageStatus"); }
  public void setMessageStatus(String v) { put("MessageStatus", v); }
  public String getMessageTypeCode() { return text("MessageTypeCode"); }
  public void setMessageTypeCode(String v) { put("MessageTypeCode", v); }
  public String getPartnerLocation() { return text("PartnerLocation"); }
  public void setPartnerLocation(String v) { put("PartnerLocation", v); }
  public String getPrefix() { return text("Prefix"); }
  public void setPrefix(String v) { put("Prefix", v); }
  public String getPrimaryAddress() { return text("PrimaryAddress"); }
  public void setPrimaryAddress(String v) { put("PrimaryAddress", v); }
  public String getProcessCode() { return text("ProcessCode"); }
  public void setProcessCode(String v) { put("ProcessCode", v); }
  public String getPurpose() { return text("Purpose"); }
  public void setPurpose(String v) { put("Purpose", v); }
  public String getReplyFrom() { return text("ReplyFrom"); }
  public void setReplyFrom(String v) { put("ReplyFrom", v); }
  public String getReplyTo() { return text("ReplyTo"); }
  public void setReplyTo(String v) { put("ReplyTo", v); }
  public String getSecondaryAddress() { return text("SecondaryAddress"); }
  public void setSecondaryAddress(String v) { put("SecondaryAddress", v); }
  public String getSenderId() { return text("SenderId"); }
  public void setSenderId(String v) { put("SenderId", v); }
  public String getServiceContent() { return text("ServiceContent"); }
  public void setServiceContent(String v) { put("ServiceContent", v); }
  public String getSignatureValue() { return text("SignatureValue"); }
  public void setSignatureValue(String v) { put("SignatureValue", v); }
  public String getToLocation() { return text("ToLocation"); }
  public void setToLocation(String v) { put("ToLocation", v); }
  public String getToPartnerClassificationCode() { return text("ToPartnerClassificationCode"); }
  public void setToPartnerClassificationCode(String v) { put("ToPartnerClassificationCode", v); }
  public String getToPartnerName() { return text("ToPartnerName"); }
  public void setToPartnerName(String v) { put("ToPartnerName", v); }
  public String getToPartnerType() { return text("ToPartnerType"); }
  public void setToPartnerType(String v) { put("ToPartnerType", v); }
  public String getTransactionCode() { return text("TransactionCode"); }
  public void setTransactionCode(String v) { put("TransactionCode", v); }
  public String getTransactionId() { return text("TransactionId"); }
  public void setTransactionId(String v) { put("TransactionId", v); }
  public String getTransactionReference() { return text("TransactionReference"); }
  public void setTransactionReference(String v) { put("TransactionReference", v); }
  public String getTransactionVersion() { return text("TransactionVersion"); }
  public void setTransactionVersion(String v) { put("TransactionVersion", v); }
  public String getRecipientId() { return text("RecipientId"); }
  public void setRecipientId(String v) { put("RecipientId", v); }
  public String getSecondaryPartner() { return text("SecondaryPartner"); }
  public void setSecondaryPartner(String v) { put("SecondaryPartner", v); }
  public String getStatusText() { return text("StatusText"); }
  public void setStatusText(String v) { put("StatusText", v); }
  public String getSignatureAlgorithm() { return text("SignatureAlgorithm"); }
  public void setSignatureAlgorithm(String v) { put("SignatureAlgorithm", v); }
  public boolean isAllowDifferentContentType() { return flag("AllowDifferentContentType"); }
  public void setAllowDifferentContentType(boolean v) { put("AllowDifferentContentType", v); }
  public boolean isContentIdWithBrackets() { return flag("ContentIdWithBrackets"); }
  public void setContentIdWithBrackets(boolean v) { put("ContentIdWithBrackets", v); }
  public boolean isEncrypted() { return flag("Encrypted"); }
  public void setEncrypted(boolean v) { put("Encrypted", v); }
  public boolean isIncludePrologueAndDTD() { return flag("IncludePrologueAndDTD"); }
  public void setIncludePrologueAndDTD(boolean v) { put("IncludePrologueAndDTD", v); }
  public boolean isLatencyEnabled() { return flag("LatencyEnabled"); }
  public void setLatencyEnabled(boolean v) { put("LatencyEnabled", v); }
  public boolean isRequireEncryption() { return flag("RequireEncryption"); }
  public void setRequireEncryption(boolean v) { put("RequireEncryption", v); }
  public boolean isRequireSignature() { return flag("RequireSignature"); }
  public void setRequireSignature(boolean v) { put("RequireSignature", v); }
  public boolean isSigned() { return flag("Signed"); }
  public void setSigned(boolean v) { put("Signed", v); }
  public boolean isNormalized() { return flag("Normalized"); }
  public void setNormalized(boolean v) { put("Normalized", v); }
  public boolean isVersioned() { return flag("Versioned"); }
  public void setVersioned(boolean v) { put("Versioned", v); }
  public boolean isPrepared() { return flag("Prepared"); }
  public void setPrepared(boolean v) { put("Prepared", v); }
  public int getRetryCount() { return number("RetryCount"); }
  public void setRetryCount(int v) { put("RetryCount", v); }
  public int getRetryInterval() { return number("RetryInterval"); }
  public void setRetryInterval(int v) { put("RetryInterval", v); }
  public int getRnVersion() { return number("RnVersion"); }
  public void setRnVersion(int v) { put("RnVersion", v); }
  public Certificate getOtherAddress() { return certificates.get("OtherAddress"); }
  public void setOtherAddress(Certificate v) { certificates.put("OtherAddress", v); }
  public Certificate getRecipientAddress() { return certificates.get("RecipientAddress"); }
  public void setRecipientAddress(Certificate v) { certificates.put("RecipientAddress", v); }
  public Certificate getSenderAddress() { return certificates.get("SenderAddress"); }
  public void setSenderAddress(Certificate v) { certificates.put("SenderAddress", v); }

  public void resetState()
  {
    values.clear();
    certificates.clear();
    attachments.clear();
    headerList.clear();
    headerEntries.clear();
    serviceHeader = preamble = encoding = "";
    responseBytes = new byte[0];
  }

  public void setRequestLength(long length) { requestLength = length; }
  public Vector getHeaderList() { return headerList; }
  public String getEncoding() { return encoding; }
  public String getDocumentCode() { return text("DocumentCode"); }
  public int getAttachmentCount() { return attachments.size(); }
  public Vector getAttachments() { return attachments; }
  public String getParsedServiceHeader() { return serviceHeader; }
  public ResponseBuilder getResponseBuilder() { return responseBuilder; }
  public byte[] getResponseBytes() { return responseBytes; }
  public Vector getHeaderEntries() { return headerEntries; }
  public byte[] getBodyBytes() { return responseBytes; }
  public boolean isAcknowledgementRequired() { return serviceHeader.contains("timeToAcknowledgeReceipt"); }
  public boolean isRetryable() { return getRetryCount() > 0; }

  public String getSignatureAlgorithmOid()
  {
    String name = getSignatureAlgorithm();
    String oid = name.isEmpty() ? null : AlgorithmOidMap.toOid(name);
    return oid == null ? "" : oid;
  }

  /** The received request's header lines. */
  public void setHeaderText(String text)
  {
    headerList.clear();
    HeaderList.addHeaderLine(headerList, text);
    setContentType(new HttpHeaderSet(headerList).getHeader("Content-Type"));
  }

  /** The received body: its parts are read and the header fields taken from them. */
  public void setRawBytes(byte[] body)
  {
    MessageEngine mime = new MessageEngine(null, null);
    byte[] head = ("Content-Type: " + getContentType() + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
    byte[] message = new byte[head.length + body.length];
    System.arraycopy(head, 0, message, 0, head.length);
    System.arraycopy(body, 0, message, head.length, body.length);
    mime.setRawData(message);
    mime.flushBuffer();
    Vector parts = mime.getFiles();
    if(parts.size() < 4)
      throw new ProtocolException(3005, "A RosettaNet message has a preamble, a delivery header, a service header and service content; found " + parts.size() + " parts.");
    preamble = part(parts, 0);
    Document delivery = xml(part(parts, 1));
    serviceHeader = part(parts, 2);
    Document service = xml(serviceHeader);
    String content = part(parts, 3);
    FileEntry contentPart = (FileEntry)parts.get(3);
    setServiceContent(content);
    setSenderId(find(delivery, "messageSenderIdentification", "GlobalBusinessIdentifier"));
    setRecipientId(find(delivery, "messageReceiverIdentification", "GlobalBusinessIdentifier"));
    setCorrelationId(find(delivery, "messageTrackingID", "InstanceIdentifier"));
    setProcessCode(find(service, "ProcessControl", "GlobalProcessIndicatorCode"));
    setGlobalProcessCode(find(service, "ProcessControl", "GlobalProcessCode"));
    setConversationId(find(service, "pipInstanceId", "InstanceIdentifier"));
    setTransactionId(find(service, "TransactionControl", "InstanceIdentifier"));
    setTransactionCode(find(service, "TransactionControl", "GlobalTransactionCode"));
    setDocumentVersion(find(service, "pipVersion", "VersionIdentifier"));
    setFromPartnerClassificationCode(find(service, "fromRole", "GlobalPartnerClassificationCode"));
    setToPartnerClassificationCode(find(service, "toRole", "GlobalPartnerClassificationCode"));
    setFromPartnerType(find(service, "fromRole", "GlobalPartnerRoleClassificationCode"));
    setToPartnerType(find(service, "toRole", "GlobalPartnerRoleClassificationCode"));
    Document doc = xml(content);
    setDocumentType(doc == null ? "" : doc.getDocumentElement().getTagName());
    values.put("DocumentCode", find(doc, null, "GlobalDocumentFunctionCode"));
    setContentLocation(contentPart.getLocation());
    for(int i = 4; i < parts.size(); i++)
    {
      FileEntry f = (FileEntry)parts.get(i);
      attachments.add(new MimeAttachment(f.getName(), f.getMimeType(), f.getContentId(), f.getData()));
    }
  }

  private static String part(Vector parts, int i)
  {
    return new String(((FileEntry)parts.get(i)).getData(), StandardCharsets.UTF_8);
  }

  private static Document xml(String text)
  {
    try
    {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      f.setExpandEntityReferences(false);
      return f.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }
    catch(Exception e)
    {
      return null;
    }
  }

  /** The text of the first element named leaf, inside the first one named under (if given). */
  private static String find(Document doc, String under, String leaf)
  {
    if(doc == null)
      return "";
    Element scope = doc.getDocumentElement();
    if(under != null)
    {
      NodeList l = doc.getElementsByTagName(under);
      if(l.getLength() == 0)
        return "";
      scope = (Element)l.item(0);
    }
    NodeList l = scope.getElementsByTagName(leaf);
    return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
  }

  /** Builds the reply: preamble, delivery header (receiver and sender swapped), service header and the document. */
  public void prepareResponse()
  {
    String prologue = isIncludePrologueAndDTD() ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" : "";
    String delivery = prologue + "<DeliveryHeader><messageReceiverIdentification><PartnerIdentification><GlobalBusinessIdentifier>"
        + getSenderId() + "</GlobalBusinessIdentifier></PartnerIdentification></messageReceiverIdentification>"
        + "<messageSenderIdentification><PartnerIdentification><GlobalBusinessIdentifier>" + getRecipientId()
        + "</GlobalBusinessIdentifier></PartnerIdentification></messageSenderIdentification>"
        + "<messageTrackingID><InstanceIdentifier>" + getCorrelationId() + "</InstanceIdentifier></messageTrackingID></DeliveryHeader>";
    MessageEngine mime = new MessageEngine(null, null);
    String boundary = "RN-" + Long.toHexString(System.nanoTime());
    mime.setKey(boundary);
    String[][] parts = {{"RN-Preamble", preamble}, {"RN-Delivery-Header", delivery}, {"RN-Service-Header", serviceHeader},
        {"RN-Service-Content", responseBuilder.document == null ? "" : responseBuilder.document.toString()}};
    for(String[] p : parts)
    {
      FileEntry f = new FileEntry();
      f.setMimeType("application/xml");
      f.setContentId(isContentIdWithBrackets() ? "<" + p[0] + ">" : p[0]);
      f.setData(p[1].getBytes(StandardCharsets.UTF_8));
      mime.getFiles().add(f);
    }
    String type = "multipart/related; boundary=\"" + boundary + "\"; type=\"application/xml\"";
    mime.setHeader("Content-Type: " + type + "\r\n");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    mime.writeTo(out);
    String message = out.toString(StandardCharsets.ISO_8859_1);
    responseBytes = message.substring(message.indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.ISO_8859_1);
    headerEntries.clear();
    headerEntries.add("Content-Type: " + type);
    headerEntries.add("x-RN-Version: " + (getRnVersion() == 0 ? "RosettaNet/V01.01" : "RosettaNet/V02.00"));
    headerEntries.add("x-RN-Response-Type: sync");
  }

  /** The reply's body, built now if prepareResponse hasn't built it. */
  public void prepareResponseBody()
  {
    if(responseBytes.length == 0)
      prepareResponse();
  }
}
