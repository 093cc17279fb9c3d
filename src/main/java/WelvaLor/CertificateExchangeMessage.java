package WelvaLor;

import IxriRo.DateTimeValue;
import IxriRo.StringUtil;
import java.util.Vector;

/**
 * Holds one certificate exchange message, either built here for sending as XML or filled in by
 * parseMessage from received XML.
 */
class CertificateExchangeMessage {

    // === Fields
    // =====================================================================
    private TextBuffer requestId = new TextBuffer();
    private TextBuffer partnerName = new TextBuffer();
    private TextBuffer messageOriginated = new TextBuffer();
    private Vector trustItems = new Vector();
    private boolean includeKeys = true;

    // =========================================================================
    // Accessors
    // =========================================================================
    public String getRequestId() {
        // The ID is generated once and stored. The request, the response and later getRequestId
        // calls therefore all carry the same value.
        if (requestId.length() == 0)
            requestId.setText(generateRequestId());
        return requestId.getText();
    }

    /**
     * Returns the live vector. Callers add CemTrustItem objects to it, and any other element type
     * fails the casts in the XML builders and in attachCertificate.
     */
    public Vector getTrustItems() {
        return trustItems;
    }

    public boolean isIncludeKeys() {
        return includeKeys;
    }

    // =========================================================================
    // Mutators
    // =========================================================================
    public void setRequestId(String requestId) {
        this.requestId.setText(requestId);
    }

    public void setPartnerName(String partnerName) {
        this.partnerName.setText(partnerName);
    }

    public void setIncludeKeys(boolean includeKeys) {
        this.includeKeys = includeKeys;
    }

    // =========================================================================
    // Builds XML for a certificate exchange request message. The resulting
    // string is XML, not CMS.
    // =========================================================================
    public String toRequestXml() throws EncodingException {
        // Only the partner name and request ID are escaped. The timestamp and each trust item's
        // XML are appended as given.
        StringBuffer sb = null;

        sb = new StringBuffer();

        // Header info
        sb.append("<?xml version=\"1.0\" standalone=\"yes\"?>\r\n");
        // The request's declaration carries standalone="yes", which the response's does not. The
        // request's closing tag also has no trailing line break.
        sb.append("<EDIINTCertificateExchangeRequest\r\n");
        sb.append("   xmlns=\"urn:ietf:params:xml:ns:ediintcertificateexchange\"\r\n");
        sb.append("   xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"\r\n");
        sb.append("   xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n");
        sb.append("   requestId=\"" + escapeXml(getRequestId()) + "\">\r\n");

        // Trading partner info
        sb.append("  <TradingPartnerInfo>\r\n");
        sb.append("    <Name qualifier=\"AS2\">" + escapeXml(partnerName.getText()) + "</Name>\r\n");
        sb.append("    <MessageOriginated>\r\n");
        // getMessageOriginated fixes the timestamp on first use, so a response built after a
        // request shows the same time.
        sb.append("      " + getMessageOriginated() + "\r\n");
        sb.append("    </MessageOriginated>\r\n");
        sb.append("  </TradingPartnerInfo>\r\n");

        // Trust info (one element per trust item)
        for (int i = 0; i < trustItems.size(); i++)
            sb.append( ((CemTrustItem) trustItems.get(i)).toRequestXml(includeKeys));

        // Close request tag
        sb.append("</EDIINTCertificateExchangeRequest>");

        return sb.toString();
    }

    // =========================================================================
    // Builds XML for a certificate exchange response message. The resulting
    // string is XML, not CMS.
    // =========================================================================
    public String toResponseXml() throws EncodingException {
        StringBuffer sb = new StringBuffer();

        // Header info
        sb.append("<?xml version=\"1.0\"?>\r\n");
        sb.append("<EDIINTCertificateExchangeResponse\r\n");
        sb.append("   xmlns=\"urn:ietf:params:xml:ns:ediintcertificateexchange\"\r\n");
        sb.append("   xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"\r\n");
        sb.append("   xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n");
        sb.append("   requestId=\"" + escapeXml(getRequestId()) + "\">\r\n");

        // Trading partner info
        sb.append("  <TradingPartnerInfo>\r\n");
        sb.append("    <Name qualifier=\"AS2\">" + escapeXml(partnerName.getText()) + "</Name>\r\n");
        sb.append("    <MessageOriginated>\r\n");
        sb.append("      " + getMessageOriginated() + "\r\n");
        sb.append("    </MessageOriginated>\r\n");
        sb.append("  </TradingPartnerInfo>\r\n");

        // Trust info (one element per trust item)
        for (int i = 0; i < trustItems.size(); i++)
            sb.append(((CemTrustItem) trustItems.get(i)).toResponseXml(includeKeys));

        // Close response tag
        sb.append("</EDIINTCertificateExchangeResponse>\r\n");

        return sb.toString();
    }

    // =========================================================================
    // Reads a request or response CEM message from the specified XML
    //
    // @param xml CEM XML
    // @return 1 for a request, 2 for a response, 0 otherwise
    // =========================================================================
    public int parseMessage(String xml) {
        // Retaining the source is required because readRequest and readResponse cut each trust
        // element out of the original text by its start and end offsets.
        XmlPathReader parser = null;

        // Prepare the parser
        parser = new XmlPathReader(null, new Object());
        parser.setRetainSource(true);
        parser.load(xml);

        // Read the XML - do we have a request or response?
        int msgType = 0;
        // The request root is tested first. When neither root is present, the result is 0 and no
        // field is read.
        if (parser.hasPath("/EDIINTCertificateExchangeRequest")) {
            msgType = 1;
            readRequest(parser);
        } else if (parser.hasPath("/EDIINTCertificateExchangeResponse")) {
            msgType = 2;
            readResponse(parser);
        }

        return msgType;
    }

    // =========================================================================
    // Adds a binary certificate to the CEM message
    //
    // @param contentId ContentId of the certificate
    // @param certData The certificate in binary format
    // @param base64EncodedCert A base-64 encoded string of the certificate
    //
    // @throws EncodingException if the ContentId cannot be found
    // =========================================================================
    public void attachCertificate(String contentId, byte[] certData, String base64EncodedCert) throws EncodingException {

        // Standardize the ContentId, throwing out the < > if they're there
        if (contentId.startsWith("<"))
            contentId = contentId.substring(1);
        // One leading "<" and one trailing ">" are removed, so "<cert1@host>" and "cert1@host"
        // match the same item.
        if (contentId.endsWith(">"))
            contentId = contentId.substring(0, contentId.length() - 1);

        // Find the trust item associated with the provided ContentId
        CemTrustItem attachInfo = null;
        // Matching ignores case and the first matching item gets the certificate. An empty list
        // always ends in error 508.
        for (int i = 0; i < trustItems.size(); i++) {
            attachInfo = (CemTrustItem) trustItems.get(i);
            if (contentId.equalsIgnoreCase(attachInfo.getContentId())) {
                attachInfo.setCertificate(certData, base64EncodedCert);
                return;
            }
        }

        throw new EncodingException(
                508,
                "CEM Error: The certificate's ContentId cannot be found in the CEM XML. ContentId="
                        + contentId);
    }

    // =========================================================================
    // Loads this object's information from a parsed XML request
    //
    // @param parser Initialized parser
    // =========================================================================
    private void readRequest(XmlPathReader parser) {
        // Basic transaction info
        parser.readAttribute("/EDIINTCertificateExchangeRequest", "requestId", requestId);
        parser.readText("/EDIINTCertificateExchangeRequest/TradingPartnerInfo/Name", partnerName);
        parser.readText("/EDIINTCertificateExchangeRequest/TradingPartnerInfo/MessageOriginated",
                messageOriginated);

        // Pull each TrustRequest value into the trustItems vector.
        String basePath = "/EDIINTCertificateExchangeRequest";
        // Only direct children of the root named TrustRequest, in any letter case, become trust
        // items.
        if (parser.hasPath(basePath)) {
            parser.selectPath(basePath);
            int numItems = parser.getChildCount();
            XmlNodeInfo si = null;
            for (int i = 0; i < numItems; i++) {
                si = (XmlNodeInfo) parser.getChildren().get(i);
                if (si.getName().equalsIgnoreCase("TrustRequest")) {
                    // The raw source slice of the child is handed to the new trust item, not a
                    // re-serialised form.
                    String sigblock = parser.getSourceText(si.start, si.end);
                    // New items are appended after any already held, so parsing twice into one
                    // object accumulates trust items.
                    trustItems.add(new CemTrustItem(false));
                    ((CemTrustItem) trustItems.get(trustItems
                            .size() - 1)).loadTrustRequest(sigblock);
                }
            }
        }
    }

    // =========================================================================
    // Loads this object's information from a parsed XML response
    //
    // @param parser Initialized parser
    // =========================================================================
    private void readResponse(XmlPathReader parser) {
        // Basic transaction info
        parser.readAttribute("/EDIINTCertificateExchangeResponse", "requestId", requestId);
        parser.readText("/EDIINTCertificateExchangeResponse/TradingPartnerInfo/Name",
                partnerName);
        parser
                .readText(
                        "/EDIINTCertificateExchangeResponse/TradingPartnerInfo/MessageOriginated",
                        messageOriginated);

        // Pull each TrustResponse value into the trustItems vector.
        String basePath = "/EDIINTCertificateExchangeResponse";
        // Mirrors readRequest, but collects TrustResponse children and loads them with
        // loadTrustResponse.
        if (parser.hasPath(basePath)) {
            parser.selectPath(basePath);
            int numItems = parser.getChildCount();
            XmlNodeInfo si = null;
            for (int i = 0; i < numItems; i++) {
                si = (XmlNodeInfo) parser.getChildren().get(i);
                if (si.getName().equalsIgnoreCase("TrustResponse")) {
                    String sigblock = parser.getSourceText(si.start, si.end);
                    trustItems.add(new CemTrustItem(false));
                    ((CemTrustItem) trustItems.get(trustItems
                            .size() - 1)).loadTrustResponse(sigblock);
                }
            }
        }
    }

    // =========================================================================
    // Returns the message-originated date/time string. If not defined, this
    // method will generate a value based on the current date.
    // =========================================================================
    private String getMessageOriginated() {
        // The generated value is stored, so every later call returns the same timestamp. It is the
        // formatted current time followed by the zone offset from DateTimeValue.
        if (messageOriginated.length() == 0) {
            DateTimeValue thisDate = new DateTimeValue();
            String newDate = thisDate.format("yyyy-MM-dd'T'HH:mm:ss")
                    + thisDate.getZoneOffset();
            messageOriginated.setText(newDate);

            return messageOriginated.getText();
        } else {
            return messageOriginated.getText();
        }
    }

    // =========================================================================
    // Escapes text for use in XML content and attribute values
    // =========================================================================
    private static String escapeXml(String value) {
        // A null value is returned unchanged, and string concatenation then writes it as "null".
        if (value == null)
            return null;
        // "&" must be replaced first, or the "&" inside "&lt;" would be escaped again. For
        // example, "A&B <x>" becomes "A&amp;B &lt;x&gt;". Single quotes are left as they are; the
        // attributes here are written in double quotes.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    // =========================================================================
    // Generates a request ID
    // =========================================================================
    public static String generateRequestId() {
        // getRequestId also uses this when no ID has been set.
        return StringUtil.generateId();
    }
}
