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
  /** The attachments, also found by file name. */
  public static class AttachmentList extends Vector
  {
    public Object get(String name)
    {
      for(Object o : this)
        if(((MimeAttachment)o).getFileName().equals(name))
          return o;
      return null;
    }
  }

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
  private final AttachmentList attachments = new AttachmentList();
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

  public String getAttachmentName() { return text("AttachmentName"); }
  public void setAttachmentName(String v) { values.put("AttachmentName", v == null ? "" : v); }
  public String getAttachmentOutputPath() { return text("AttachmentOutputPath"); }
  public void setAttachmentOutputPath(String v) { values.put("AttachmentOutputPath", v == null ? "" : v); }
  public String getAttachmentType() { return text("AttachmentType"); }
  public void setAttachmentType(String v) { values.put("AttachmentType", v == null ? "" : v); }
  public String getContactName() { return text("ContactName"); }
  public void setContactName(String v) { values.put("ContactName", v == null ? "" : v); }
  public String getContentLocation() { return text("ContentLocation"); }
  public void setContentLocation(String v) { values.put("ContentLocation", v == null ? "" : v); }
  public String getContentType() { return text("ContentType"); }
  public void setContentType(String v) { values.put("ContentType", v == null ? "" : v); }
  public String getConversationId() { return text("ConversationId"); }
  public void setConversationId(String v) { values.put("ConversationId", v == null ? "" : v); }
  public String getCorrelationId() { return text("CorrelationId"); }
  public void setCorrelationId(String v) { values.put("CorrelationId", v == null ? "" : v); }
  public String getDigestAlgorithm() { return text("DigestAlgorithm"); }
  public void setDigestAlgorithm(String v) { values.put("DigestAlgorithm", v == null ? "" : v); }
  public String getDocumentType() { return text("DocumentType"); }
  public void setDocumentType(String v) { values.put("DocumentType", v == null ? "" : v); }
  public String getDocumentVersion() { return text("DocumentVersion"); }
  public void setDocumentVersion(String v) { values.put("DocumentVersion", v == null ? "" : v); }
  public String getErrorCode() { return text("ErrorCode"); }
  public void setErrorCode(String v) { values.put("ErrorCode", v == null ? "" : v); }
  public String getFromLocation() { return text("FromLocation"); }
  public void setFromLocation(String v) { values.put("FromLocation", v == null ? "" : v); }
  public String getFromPartnerClassificationCode() { return text("FromPartnerClassificationCode"); }
  public void setFromPartnerClassificationCode(String v) { values.put("FromPartnerClassificationCode", v == null ? "" : v); }
  public String getFromPartnerName() { return text("FromPartnerName"); }
  public void setFromPartnerName(String v) { values.put("FromPartnerName", v == null ? "" : v); }
  public String getFromPartnerType() { return text("FromPartnerType"); }
  public void setFromPartnerType(String v) { values.put("FromPartnerType", v == null ? "" : v); }
  public String getGlobalProcessCode() { return text("GlobalProcessCode"); }
  public void setGlobalProcessCode(String v) { values.put("GlobalProcessCode", v == null ? "" : v); }
  public String getMessageStatus() { return text("MessageStatus"); }
  public void setMessageStatus(String v) { values.put("MessageStatus", v == null ? "" : v); }
  public String getMessageTypeCode() { return text("MessageTypeCode"); }
  public void setMessageTypeCode(String v) { values.put("MessageTypeCode", v == null ? "" : v); }
  public String getPartnerLocation() { return text("PartnerLocation"); }
  public void setPartnerLocation(String v) { values.put("PartnerLocation", v == null ? "" : v); }
  public String getPrefix() { return text("Prefix"); }
  public void setPrefix(String v) { values.put("Prefix", v == null ? "" : v); }
  public String getPrimaryAddress() { return text("PrimaryAddress"); }
  public void setPrimaryAddress(String v) { values.put("PrimaryAddress", v == null ? "" : v); }
  public String getProcessCode() { return text("ProcessCode"); }
  public void setProcessCode(String v) { values.put("ProcessCode", v == null ? "" : v); }
  public String getPurpose() { return text("Purpose"); }
  public void setPurpose(String v) { values.put("Purpose", v == null ? "" : v); }
  public String getReplyFrom() { return text("ReplyFrom"); }
  public void setReplyFrom(String v) { values.put("ReplyFrom", v == null ? "" : v); }
  public String getReplyTo() { return text("ReplyTo"); }
  public void setReplyTo(String v) { values.put("ReplyTo", v == null ? "" : v); }
  public String getSecondaryAddress() { return text("SecondaryAddress"); }
  public void setSecondaryAddress(String v) { values.put("SecondaryAddress", v == null ? "" : v); }
  public String getSenderId() { return text("SenderId"); }
  public void setSenderId(String v) { values.put("SenderId", v == null ? "" : v); }
  public String getServiceContent() { return text("ServiceContent"); }
  public void setServiceContent(String v) { values.put("ServiceContent", v == null ? "" : v); }
  public String getSignatureValue() { return text("SignatureValue"); }
  public void setSignatureValue(String v) { values.put("SignatureValue", v == null ? "" : v); }
  public String getToLocation() { return text("ToLocation"); }
  public void setToLocation(String v) { values.put("ToLocation", v == null ? "" : v); }
  public String getToPartnerClassificationCode() { return text("ToPartnerClassificationCode"); }
  public void setToPartnerClassificationCode(String v) { values.put("ToPartnerClassificationCode", v == null ? "" : v); }
  public String getToPartnerName() { return text("ToPartnerName"); }
  public void setToPartnerName(String v) { values.put("ToPartnerName", v == null ? "" : v); }
  public String getToPartnerType() { return text("ToPartnerType"); }
  public void setToPartnerType(String v) { values.put("ToPartnerType", v == null ? "" : v); }
  public String getTransactionCode() { return text("TransactionCode"); }
  public void setTransactionCode(String v) { values.put("TransactionCode", v == null ? "" : v); }
  public String getTransactionId() { return text("TransactionId"); }
  public void setTransactionId(String v) { values.put("TransactionId", v == null ? "" : v); }
  public String getTransactionReference() { return text("TransactionReference"); }
  public void setTransactionReference(String v) { values.put("TransactionReference", v == null ? "" : v); }
  public String getTransactionVersion() { return text("TransactionVersion"); }
  public void setTransactionVersion(String v) { values.put("TransactionVersion", v == null ? "" : v); }
  public String getRecipientId() { return text("RecipientId"); }
  public void setRecipientId(String v) { values.put("RecipientId", v == null ? "" : v); }
  public String getSecondaryPartner() { return text("SecondaryPartner"); }
  public void setSecondaryPartner(String v) { values.put("SecondaryPartner", v == null ? "" : v); }
  public String getStatusText() { return text("StatusText"); }
  public void setStatusText(String v) { values.put("StatusText", v == null ? "" : v); }
  public String getSignatureAlgorithm() { return text("SignatureAlgorithm"); }
  public void setSignatureAlgorithm(String v) { values.put("SignatureAlgorithm", v == null ? "" : v); }
  public boolean isAllowDifferentContentType() { return "true".equals(values.get("AllowDifferentContentType")); }
  public void setAllowDifferentContentType(boolean v) { values.put("AllowDifferentContentType", String.valueOf(v)); }
  public boolean isContentIdWithBrackets() { return "true".equals(values.get("ContentIdWithBrackets")); }
  public void setContentIdWithBrackets(boolean v) { values.put("ContentIdWithBrackets", String.valueOf(v)); }
  public boolean isEncrypted() { return "true".equals(values.get("Encrypted")); }
  public void setEncrypted(boolean v) { values.put("Encrypted", String.valueOf(v)); }
  public boolean isIncludePrologueAndDTD() { return "true".equals(values.get("IncludePrologueAndDTD")); }
  public void setIncludePrologueAndDTD(boolean v) { values.put("IncludePrologueAndDTD", String.valueOf(v)); }
  public boolean isLatencyEnabled() { return "true".equals(values.get("LatencyEnabled")); }
  public void setLatencyEnabled(boolean v) { values.put("LatencyEnabled", String.valueOf(v)); }
  public boolean isRequireEncryption() { return "true".equals(values.get("RequireEncryption")); }
  public void setRequireEncryption(boolean v) { values.put("RequireEncryption", String.valueOf(v)); }
  public boolean isRequireSignature() { return "true".equals(values.get("RequireSignature")); }
  public void setRequireSignature(boolean v) { values.put("RequireSignature", String.valueOf(v)); }
  public boolean isSigned() { return "true".equals(values.get("Signed")); }
  public void setSigned(boolean v) { values.put("Signed", String.valueOf(v)); }
  public boolean isNormalized() { return "true".equals(values.get("Normalized")); }
  public void setNormalized(boolean v) { values.put("Normalized", String.valueOf(v)); }
  public boolean isVersioned() { return "true".equals(values.get("Versioned")); }
  public void setVersioned(boolean v) { values.put("Versioned", String.valueOf(v)); }
  public boolean isPrepared() { return "true".equals(values.get("Prepared")); }
  public void setPrepared(boolean v) { values.put("Prepared", String.valueOf(v)); }
  public int getRetryCount() { return values.containsKey("RetryCount") ? Integer.parseInt(values.get("RetryCount")) : 0; }
  public void setRetryCount(int v) { values.put("RetryCount", String.valueOf(v)); }
  public int getRetryInterval() { return values.containsKey("RetryInterval") ? Integer.parseInt(values.get("RetryInterval")) : 0; }
  public void setRetryInterval(int v) { values.put("RetryInterval", String.valueOf(v)); }
  public int getRnVersion() { return values.containsKey("RnVersion") ? Integer.parseInt(values.get("RnVersion")) : 0; }
  public void setRnVersion(int v) { values.put("RnVersion", String.valueOf(v)); }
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
  public AttachmentList getAttachments() { return attachments; }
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
