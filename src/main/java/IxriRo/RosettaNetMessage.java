package IxriRo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * <p>The RosettaNetMessage component reads and writes RosettaNet messages
 * over HTTP.</p>
 */
public class RosettaNetMessage extends BaseParser {

    /**
     * 0 means sync and 1 means async. It is set only when a version 2.0 request is prepared.
     */
    private int responseMode = 0;
    /**
     * 0 means RosettaNet 1.1 and 1 means 2.0. The initial value of 1 lets sendResponse run before
     * any request is prepared.
     */
    private int rnVersion = 1;
    private int httpStatusCode = 200;
    private HttpMessageBuffer messageBuffer = null;
    /**
     * After prepareResponse this holds the response bytes. The "MessageDigest" property returns
     * them encoded by ByteCodec.
     */
    private byte[] messageDigest = RosettaNetMessage.EMPTY_BYTES;
    private ProgressListener progressListener = null;
    private RosettaNetData store = null;
    /**
     * Passed to the buffer when reading from a request, so it must be set before readFromRequest.
     */
    private boolean normalizeCrlf = false;
    /**
     * 0 detects the version from the request headers. 1 forces 1.1, 2 forces 2.0, and any other
     * value fails in prepareRequest.
     */
    private int expectedVersion = 0;
    /**
     * When this path is non-empty, sendResponse writes to the file instead of the HTTP context.
     */
    private String responseFilePath = "";
    private boolean pendingSend = false;

    /**
     * <p>Constructor</p>
     */
    public RosettaNetMessage(Object listener, Object context) {
        // A listener that is not a ProgressListener is ignored silently, which leaves onProgress
        // with nothing to call.
        super(context);
        messageBuffer = new HttpMessageBuffer();
        store = new RosettaNetData(context);
        if (listener instanceof ProgressListener) {
            progressListener = (ProgressListener)listener;
        }
    }

    /**
     * <p>Returns a vector of Mime parts.</p>
     */
    public Vector getAttachments() {
        return store.getAttachments();
    }

    /**
     * <p>Returns the message's content transfer encoding.</p>
     */
    public String getEncoding() {
        return store.getEncoding();
    }

    /**
     * <p>Returns the number of attachments.</p>
     */
    public int getAttachmentCount() {
        return store.getAttachmentCount();
    }

    /**
     * <p>Returns the RosettaNet response mode.</p>
     */
    public int getResponseMode() {
        return responseMode;
    }

    /**
     * <p>Returns the RosettaNet version.</p>
     */
    public int getVersion() {
        return rnVersion;
    }

    /**
     * <p>Returns the 'From' Partner ID.</p>
     */
    public String getSenderId() {
        return store.getSenderId();
    }

    /**
     * <p>Returns the sender address.</p>
     */
    public Certificate getSenderAddress() {
        return store.getSenderAddress();
    }

    /**
     * <p>Returns the signature algorithm name.</p>
     */
    public String getMessageContent() {
        // Maps the stored signature algorithm OID to its name. This is also the read side of the
        // "SignatureAlgorithm" property.
        return AlgorithmOidMap.toName(store.getSignatureAlgorithmOid());
    }

    /**
     * <p>Returns the recipient address.</p>
     */
    public Certificate getRecipientAddress() {
        return store.getRecipientAddress();
    }

    /**
     * <p>Returns the other address.</p>
     */
    public Certificate getOtherAddress() {
        return store.getOtherAddress();
    }

    /**
     * <p>Returns the 'From' Partner name.</p>
     */
    public String getFromPartnerName() {
        return store.getFromPartnerName();
    }

    /**
     * <p>Returns the 'To' Partner name.</p>
     */
    public String getToPartnerName() {
        return store.getToPartnerName();
    }

    /**
     * <p>Returns the From Partner classification code.</p>
     */
    public String getFromPartnerType() {
        return store.getFromPartnerType();
    }

    /**
     * <p>Returns the To Partner classification code.</p>
     */
    public String getToPartnerType() {
        return store.getToPartnerType();
    }

    /**
     * <p>Returns the From Partner location code.</p>
     */
    public String getFromLocation() {
        return store.getFromLocation();
    }

    /**
     * <p>Returns the To Partner location code.</p>
     */
    public String getToLocation() {
        return store.getToLocation();
    }

    /**
     * <p>Returns the document type.</p>
     */
    public String getDocumentType() {
        return store.getDocumentType();
    }

    /**
     * <p>Returns the document type version.</p>
     */
    public String getDocumentVersion() {
        return store.getDocumentVersion();
    }

    /**
     * <p>Returns the message type code.</p>
     */
    public String getMessageTypeCode() {
        return store.getMessageTypeCode();
    }

    /**
     * <p>Returns the message service content.</p>
     */
    public String getServiceContent() {
        return store.getServiceContent();
    }

    /**
     * <p>Returns the acknowledgement required flag.</p>
     */
    public boolean isAcknowledgementRequired() {
        return store.isAcknowledgementRequired();
    }

    /**
     * <p>Returns the PIP process code.</p>
     */
    public String getProcessCode() {
        return store.getProcessCode();
    }

    /**
     * <p>Returns the purpose of the PIP.</p>
     */
    public String getPurpose() {
        return store.getPurpose();
    }

    /**
     * <p>Returns the signed flag.</p>
     */
    public boolean isSigned() {
        return store.isSigned();
    }

    /**
     * <p>Returns the address partner's location code.</p>
     */
    public String getPartnerLocation() {
        return store.getPartnerLocation();
    }

    /**
     * <p>Returns the Contact Information Contact Name.</p>
     */
    public String getContactName() {
        return store.getContactName();
    }

    /**
     * <p>Returns the digital signature value.</p>
     */
    public String getSignatureValue() {
        return store.getSignatureValue();
    }

    /**
     * <p>Returns the encrypted flag.</p>
     */
    public boolean isEncrypted() {
        return store.isEncrypted();
    }

    /**
     * <p>Returns the mime prefix.</p>
     */
    public String getPrefix() {
        return store.getPrefix();
    }

    /**
     * <p>Returns the content type.</p>
     */
    public String getContentType() {
        return store.getContentType();
    }

    /**
     * <p>Returns the conversation id.</p>
     */
    public String getConversationId() {
        return store.getConversationId();
    }

    /**
     * <p>Returns the content location of the MIME document.</p>
     */
    public String getContentLocation() {
        return store.getContentLocation();
    }

    /**
     * <p>Returns the latency enabled status.</p>
     */
    public boolean isLatencyEnabled() {
        return store.isLatencyEnabled();
    }

    /**
     * <p>Returns the attachment MIME filename.</p>
     */
    public String getAttachmentName() {
        return store.getAttachmentName();
    }

    /**
     * <p>Returns the attachment MIME content type.</p>
     */
    public String getAttachmentType() {
        return store.getAttachmentType();
    }

    /**
     * <p>Returns the transaction reference.</p>
     */
    public String getTransactionReference() {
        return store.getTransactionReference();
    }

    /**
     * <p>Returns the transaction version.</p>
     */
    public String getTransactionVersion() {
        return store.getTransactionVersion();
    }

    /**
     * <p>Returns the digest algorithm.</p>
     */
    public String getDigestAlgorithm() {
        return store.getDigestAlgorithm();
    }

    /**
     * <p>Returns the primary Transport Destination.</p>
     */
    public String getPrimaryAddress() {
        return store.getPrimaryAddress();
    }

    /**
     * <p>Returns the RosettaNet Transport Retry Count.</p>
     */
    public int getRetryCount() {
        return store.getRetryCount();
    }

    /**
     * <p>Returns the Reply-To Email Address.</p>
     */
    public String getReplyTo() {
        return store.getReplyTo();
    }

    /**
     * <p>Returns the Reply-From Email Address.</p>
     */
    public String getReplyFrom() {
        return store.getReplyFrom();
    }

    /**
     * <p>Returns the Document Code or PIP.</p>
     */
    public String getDocumentCode() {
        return store.getDocumentCode();
    }

    /**
     * <p>Returns the Message Correlation ID.</p>
     */
    public String getCorrelationId() {
        return store.getCorrelationId();
    }

    /**
     * <p>Returns a list of the headers.</p>
     */
    public Vector getHeaderList() {
        return store.getHeaderList();
    }

    /**
     * <p>Returns the RosettaNet Transport Retryable Flag.</p>
     */
    public boolean isRetryable() {
        return store.isRetryable();
    }

    /**
     * <p>Returns the secondary Transport Destination.</p>
     */
    public String getSecondaryAddress() {
        return store.getSecondaryAddress();
    }

    /**
     * <p>Returns the RosettaNet message status.</p>
     */
    public String getMessageStatus() {
        return store.getMessageStatus();
    }

    /**
     * <p>Returns the error code.</p>
     */
    public String getErrorCode() {
        return store.getErrorCode();
    }

    /**
     * <p>Sets the 'From' Partner Name.</p>
     */
    public void setFromPartnerName(String s) throws ProtocolException {
        store.setFromPartnerName(s);
    }

    /**
     * <p>Sets the RosettaNet Transport Retry Count.</p>
     */
    public void setRetryCount(int n) throws ProtocolException {
        store.setRetryCount(n);
    }

    /**
     * <p>Sets the 'To' Partner Name.</p>
     */
    public void setToPartnerName(String s) throws ProtocolException {
        store.setToPartnerName(s);
    }

    /**
     * <p>Sets the sender address.</p>
     */
    public void setSenderAddress(Certificate s) throws ProtocolException {
        store.setSenderAddress(s);
    }

    /**
     * <p>Sets the recipient address.</p>
     */
    public void setRecipientAddress(Certificate s) throws ProtocolException {
        store.setRecipientAddress(s);
    }

    /**
     * <p>Sets the other address.</p>
     */
    public void setOtherAddress(Certificate s) throws ProtocolException {
        store.setOtherAddress(s);
    }

    /**
     * <p>Sets the primary destination.</p>
     */
    public void setPrimaryAddress(String s) throws ProtocolException {
        store.setPrimaryAddress(s);
    }

    /**
     * <p>Sets the secondary destination.</p>
     */
    public void setSecondaryAddress(String s) throws ProtocolException {
        store.setSecondaryAddress(s);
    }

    /**
     * <p>Sets the sender ID.</p>
     */
    public void setSenderId(String s) throws ProtocolException {
        store.setSenderId(s);
    }

    /**
     * <p>Sets the recipient ID.</p>
     */
    public void setRecipientId(String s) throws ProtocolException {
        store.setRecipientId(s);
    }

    /**
     * <p>Sets the 'From' classification code.</p>
     */
    public void setFromPartnerType(String s) throws ProtocolException {
        store.setFromPartnerType(s);
    }

    /**
     * <p>Sets the 'To' classification code.</p>
     */
    public void setToPartnerType(String s) throws ProtocolException {
        store.setToPartnerType(s);
    }

    /**
     * <p>Sets the 'From' location code.</p>
     */
    public void setFromLocation(String s) throws ProtocolException {
        store.setFromLocation(s);
    }

    /**
     * <p>Sets the 'To' location code.</p>
     */
    public void setToLocation(String s) throws ProtocolException {
        store.setToLocation(s);
    }

    /**
     * <p>Sets the document type.</p>
     */
    public void setDocumentType(String s) throws ProtocolException {
        store.setDocumentType(s);
    }

    /**
     * <p>Sets the document version.</p>
     */
    public void setDocumentVersion(String s) throws ProtocolException {
        store.setDocumentVersion(s);
    }

    /**
     * <p>Sets the normalization flag.</p>
     */
    public void setNormalized(boolean b) throws ProtocolException {
        store.setNormalized(b);
    }

    /**
     * <p>Sets the type code.</p>
     */
    public void setMessageTypeCode(String s) throws ProtocolException {
        store.setMessageTypeCode(s);
    }

    /**
     * <p>Sets the service content.</p>
     */
    public void setServiceContent(String s) throws ProtocolException {
        store.setServiceContent(s);
    }

    /**
     * <p>Sets the versioned status.</p>
     */
    public void setVersioned(boolean b) throws ProtocolException {
        store.setVersioned(b);
    }

    /**
     * <p>Sets the process code.</p>
     */
    public void setProcessCode(String s) throws ProtocolException {
        store.setProcessCode(s);
    }

    /**
     * <p>Sets the purpose.</p>
     */
    public void setPurpose(String s) throws ProtocolException {
        store.setPurpose(s);
    }

    /**
     * <p>Sets the business location.</p>
     */
    public void setPartnerLocation(String s) throws ProtocolException {
        store.setPartnerLocation(s);
    }

    /**
     * <p>Sets the encryption status.</p>
     */
    public void setEncrypted(boolean b) throws ProtocolException {
        store.setEncrypted(b);
    }

    /**
     * <p>Sets the prefix.</p>
     */
    public void setPrefix(String s) throws ProtocolException {
        store.setPrefix(s);
    }

    /**
     * <p>Sets the content type.</p>
     */
    public void setContentType(String s) throws ProtocolException {
        store.setContentType(s);
    }

    /**
     * <p>Sets the conversation id.</p>
     */
    public void setConversationId(String s) throws ProtocolException {
        store.setConversationId(s);
    }

    /**
     * <p>Sets the content location.</p>
     */
    public void setContentLocation(String s) throws ProtocolException {
        store.setContentLocation(s);
    }

    /**
     * <p>Sets the signed status.</p>
     */
    public void setSigned(boolean b) throws ProtocolException {
        store.setSigned(b);
    }

    /**
     * <p>Sets the signature value.</p>
     */
    public void setSignatureValue(String s) throws ProtocolException {
        store.setSignatureValue(s);
    }

    /**
     * <p>Sets the attachment filename.</p>
     */
    public void setAttachmentName(String s) throws ProtocolException {
        store.setAttachmentName(s);
    }

    /**
     * <p>Sets the attachment type.</p>
     */
    public void setAttachmentType(String s) throws ProtocolException {
        store.setAttachmentType(s);
    }

    /**
     * <p>Sets the transaction reference.</p>
     */
    public void setTransactionReference(String s) throws ProtocolException {
        store.setTransactionReference(s);
    }

    /**
     * <p>Sets the transaction version.</p>
     */
    public void setTransactionVersion(String s) throws ProtocolException {
        store.setTransactionVersion(s);
    }

    /**
     * <p>Sets the digest algorithm.</p>
     */
    public void setDigestAlgorithm(String s) throws ProtocolException {
        store.setDigestAlgorithm(s);
    }

    /**
     * <p>Sets the retry interval.</p>
     */
    public void setRetryInterval(int n) throws ProtocolException {
        store.setRetryInterval(n);
    }

    /**
     * <p>Sets the Reply-To Email Address.</p>
     */
    public void setReplyTo(String s) throws ProtocolException {
        store.setReplyTo(s);
    }

    /**
     * <p>Sets the Reply-From Email Address.</p>
     */
    public void setReplyFrom(String s) throws ProtocolException {
        store.setReplyFrom(s);
    }

    /**
     * <p>Sets the Message Correlation Id.</p>
     */
    public void setCorrelationId(String s) throws ProtocolException {
        store.setCorrelationId(s);
    }

    /**
     * <p>Sets the message status.</p>
     */
    public void setMessageStatus(String s) throws ProtocolException {
        store.setMessageStatus(s);
    }

    /**
     * <p>Sets the latency enabled flag.</p>
     */
    public void setLatencyEnabled(boolean v) throws ProtocolException {
        store.setLatencyEnabled(v);
    }

    /**
     * <p>Sets the status Text.</p>
     */
    public void setStatusText(String v) throws ProtocolException {
        store.setStatusText(v);
    }

    /**
     * <p>Sets the error code.</p>
     */
    public void setErrorCode(String v) throws ProtocolException {
        store.setErrorCode(v);
    }

    /**
     * <p>Sets the secondary partner.</p>
     */
    public void setSecondaryPartner(String v) throws ProtocolException {
        store.setSecondaryPartner(v);
    }

    /**
     * <p>Sets raw bytes to be transmitted as the HTTP Body.</p>
     */
    public void setRawBytes(byte[] value) {
        messageBuffer.setRawBytes(value);
    }

    /**
     * <p>Provides access to the HTTP Body.</p>
     */
    public byte[] getPayloadBytes() {
        // The body is available only once a request has been read into the buffer. Otherwise error
        // 3001 is thrown.
        if (!messageBuffer.isRead()) {
            throw new ProtocolException(3001, "Must read HTTP request first.");
        }
        return messageBuffer.getRawBytes();
    }

    /**
     * <p>Sets the HTTP headers; used for writing.</p>
     */
    public void setHeaders(Vector v) {
        messageBuffer.setHeaders(v);
    }

    /**
     * <p>Gets a list of the HTTP headers.</p>
     */
    public Vector getHeaders() {
        return messageBuffer.getHeaders();
    }

    /**
     * <p>Sets the headers from a string of header lines.</p>
     */
    public void setContentString(String s) {
        // Builds a new vector, so any headers set earlier are replaced rather than extended.
        Vector v = new Vector();
        HeaderList.addHeaderLine(v, s);
        setHeaders(v);
    }

    /**
     * <p>Returns the headers as a string.</p>
     */
    public String getContentString() {
        return HeaderList.formatHeaders(getHeaders());
    }

    /**
     * @see BaseParser#getProperty(PropertyRequest)
     */
    @Override
    protected String getProperty(PropertyRequest pr) throws ProtocolException {

        // Write branches fall through to the final return of "". Names not listed here go to the
        // base parser.
        if (pr.matches("AttachmentOutputPath")) {
            if (pr.isRead()) {
                return store.getAttachmentOutputPath();
            }
            else {
                store.setAttachmentOutputPath(pr.getStringValue());
            }
        }
        else if (pr.matches("MessageDigest") && pr.isRead()) {
            // This property is read-only. A write does not match here and falls through to the
            // base parser.
            return ByteCodec.encodeToString(messageDigest);
        }
        else if (pr.matches("SignatureAlgorithm")) {
            if (pr.isRead()) {
                return getMessageContent();
            }
            else {
                store.setSignatureAlgorithm(pr.getStringValue());
            }
        }
        else if (pr.matches("NormalizeCRLF")) {
            if (pr.isRead()) {
                // Boolean properties are returned as "true" or "false" by string concatenation.
                return "" + normalizeCrlf;
            }
            else {
                normalizeCrlf = pr.getBooleanValue();
            }
        }
        else if (pr.matches("ContentIdWithBrackets")) {
            if (pr.isRead()) {
                return "" + store.isContentIdWithBrackets();
            }
            else {
                store.setContentIdWithBrackets(pr.getBooleanValue());
            }
        }
        else if (pr.matches("IncludePrologueAndDTD")) {
            if (pr.isRead()) {
                return "" + store.isIncludePrologueAndDTD();
            }
            else {
                store.setIncludePrologueAndDTD(pr.getBooleanValue());
            }
        }
        else if (pr.matches("TransferredHeaders")) {
            // A write to TransferredHeaders or TransferredData matches its branch, changes nothing
            // and returns "".
            if (pr.isRead()) {
                return messageBuffer.getHeaderObject().toString();
            }
        }
        else if (pr.matches("TransferredData")) {
            if (pr.isRead()) {
                return ByteCodec.encodeToString(messageBuffer.getPayload());
            }
        }
        else if (pr.matches("HTTPStatusCode")) {
            if (pr.isRead()) {
                return "" + httpStatusCode;
            }
            else {
                httpStatusCode = pr.getIntValue();
            }
        }
        else if (pr.matches("GlobalProcessCode")) {
            if (pr.isRead()) {
                return store.getGlobalProcessCode();
            }
            else {
                store.setGlobalProcessCode(pr.getStringValue());
            }
        }
        else if (pr.matches("FromPartnerClassificationCode")) {
            if (pr.isRead()) {
                return store.getFromPartnerClassificationCode();
            }
            else {
                store.setFromPartnerClassificationCode(pr.getStringValue());
            }
        }
        else if (pr.matches("ToPartnerClassificationCode")) {
            if (pr.isRead()) {
                return store.getToPartnerClassificationCode();
            }
            else {
                store.setToPartnerClassificationCode(pr.getStringValue());
            }
        }
        else if (pr.matches("TransactionCode")) {
            if (pr.isRead()) {
                return store.getTransactionCode();
            }
            else {
                store.setTransactionCode(pr.getStringValue());
            }
        }
        else if (pr.matches("TransactionId")) {
            if (pr.isRead()) {
                return store.getTransactionId();
            }
            else {
                store.setTransactionId(pr.getStringValue());
            }
        }
        else if (pr.matches("ExpectedVersion")) {
            if (pr.isRead()) {
                return "" + expectedVersion;
            }
            else {
                expectedVersion = pr.getIntValue();
            }
        }
        else if (pr.matches("AllowDifferentContentType")) {
            if (pr.isRead()) {
                return "" + store.isAllowDifferentContentType();
            }
            else {
                store.setAllowDifferentContentType(pr.getBooleanValue());
            }
        }
        else if (pr.matches("RequireEncryption")) {
            if (pr.isRead()) {
                return "" + store.isRequireEncryption();
            }
            else {
                store.setRequireEncryption(pr.getBooleanValue());
            }
        }
        else if (pr.matches("RequireSignature")) {
            if (pr.isRead()) {
                return "" + store.isRequireSignature();
            }
            else {
                store.setRequireSignature(pr.getBooleanValue());
            }
        }
        else if (pr.matches("responseToFile")) {
            if (pr.isRead()) {
                return "" + responseFilePath;
            }
            else {
                responseFilePath = pr.getPathValue();
            }
        }
        else if (pr.matches("ParsedServiceHeader")) {
            if (pr.isRead()) {
                return "" + store.getParsedServiceHeader();
            }
            else {
                // A write to ParsedServiceHeader is accepted and ignored.
                return "";
            }
        }
        else if (pr.matches("AttachmentFilename") && pr.isRead()) {
            MimeAttachment coll = pr.getIndexNumber() < store.getAttachmentCount() ? (MimeAttachment)store.getAttachments().get(pr.getIndexNumber()) : null;
            // A missing attachment yields "" rather than null.
            return coll == null ? "" : coll.getFileName();
        }
        else {
            return super.getProperty(pr);
        }

        return "";
    }

    /**
     * <p>Writes the Attachment with the given index to the stream.</p>
     */
    public void writeAttachment(int index, OutputStream outputStream) {
        ((MimeAttachment)getAttachments().get(index)).writeTo(outputStream);
    }

    /**
     * <p>Reads a RosettaNet request from an InputStream</p>
     */
    public void readFromStream(InputStream source) throws ProtocolException {
        try {
            ByteQueue temp = new ByteQueue();
            byte[] buf = new byte[4096];
            int i = 0;
            // The whole stream is buffered in memory in 4096-byte reads until read returns -1. The
            // stream is left open.
            while ((i = source.read(buf, 0, buf.length)) > 0) {
                temp.write(buf, 0, i);
            }
            setRawBytes(temp.toByteArray());
        }
        catch (IOException ex) {
            // I/O failures are reported as protocol error 751 with the cause text.
            throw new ProtocolException(751, ProtocolException.formatCause(ex));
        }
    }

    /**
     * <p>Prepares the received request by determining the RosettaNet
     * version and response type from its headers.</p>
     */
    public void prepareRequest() throws ProtocolException {

        if (!messageBuffer.isRead()) {
            throw new ProtocolException(3001, "Must read HTTP request first.");
        }

        // Clears the store before parsing so fields from an earlier message do not carry over into
        // this one.
        store.resetState();
        store.setRequestLength(messageBuffer.getContentLength());

        HttpHeaderSet headerObject = messageBuffer.getHeaderObject();

        if (expectedVersion == 0) {
            // Search for x-RN-Version header
            String value = headerObject.getHeader("x-RN-Version");
            // With no x-RN-Version header, the request is accepted only if its Content-type
            // contains the version 1.1 agent type, matched case-insensitively.
            if (value == null || value.equals("")) {
                int vMissing = 1;
                // Check if version is 1.1 in content-type header
                String s = headerObject.getHeader("Content-type");
                if (s != null && s.length() > 0) {
                    s = s.toLowerCase();
                    if (s.indexOf("application/x-rosettanet-agent") >= 0) {
                        rnVersion = 0;
                        vMissing = 0;
                    }
                }
                if (vMissing != 0) {
                    throw new ProtocolException(3003, "Missing x-RN-Version header in HTTP request.");
                }
            }
            else {
                // Version values are matched exactly and are case-sensitive. Anything other than
                // these two strings fails with 3004.
                if (value.equals("RosettaNet/V01.01")) {
                    rnVersion = 0;
                }
                else if (value.equals("RosettaNet/V02.00")) {
                    rnVersion = 1;
                }
                else {
                    throw new ProtocolException(3004, "Unknown x-RN-Version header value.");
                }
            }
        }
        else {
            // An explicit ExpectedVersion skips header detection entirely, even when the header
            // disagrees.
            if (expectedVersion == 1) {
                rnVersion = 0;
            }
            else if (expectedVersion == 2) {
                rnVersion = 1;
            }
            else {
                throw new ProtocolException(3004, "Unknown ExpectedVersion config value.");
            }
        }

        // Store rn version
        store.setRnVersion(rnVersion);

        // Response type
        if (rnVersion == 1) {
            // Only version 2.0 requests carry a response type. For 1.1, responseMode keeps
            // whatever value it had before.
            String value = headerObject.getHeader("x-RN-Response-Type");
            if (value == null || value.equals("")) {
                throw new ProtocolException(3003, "Missing x-RN-Response-Type header in HTTP request.");
            }
            else {
                // Matched case-sensitively, so "Sync" is rejected with 3004.
                if (value.equals("sync")) {
                    responseMode = 0;
                }
                else if (value.equals("async")) {
                    responseMode = 1;
                }
                else {
                    throw new ProtocolException(3004, "Unknown x-RN-Response-Type header value.");
                }
            }
        }

        // Reached only when version and response type both validated. The store is marked prepared
        // only after its header text and payload are set.
        store.setHeaderText(messageBuffer.getHeaderObject().toString());
        store.setRawBytes(messageBuffer.getPayload());
        store.setPrepared(true);
    }

    /**
     * <p>Prepares a RosettaNet response.</p>
     */
    public void prepareResponse() throws ProtocolException {

        if (!messageBuffer.isRead()) {
            throw new ProtocolException(3001, "Must read HTTP request first.");
        }

        // The response is built from the parser context's current document, so that document must
        // be loaded before this call.
        store.getResponseBuilder().setDocument(parserContext.getDocument());
        store.prepareResponse();
        messageDigest = store.getResponseBytes();
    }

    /**
     * <p>Reads a RosettaNet request from an Http Context.</p>
     */
    public void readFromRequest(Object contextObj) throws ProtocolException {
        // The read happens before prepareRequest, which rejects an unread buffer.
        messageBuffer.readFromRequest(contextObj, normalizeCrlf);
        prepareRequest();
    }

    /**
     * <p>Get the value of an HTTP header.</p>
     */
    public String getHeaderText(String name) throws ProtocolException {
        return messageBuffer.getHeaderObject().getHeader(name);
    }

    /**
     * <p>Resets the value of the RosettaNetMessage component to an
     * empty state.</p>
     */
    public void reset() throws ProtocolException {
        // Clears only the store, the response file path and pendingSend. The buffer, version,
        // response mode and status code keep their values.
        store.resetState();
        responseFilePath = "";
        pendingSend = false;
    }

    /**
     * <p>Sends the prepared response, either to the configured response
     * file or through the given HTTP context.</p>
     */
    public void sendResponse(Object contextObj) throws ProtocolException {
        // Sending is refused for version 1.1 with error 702. This check also applies to the
        // default version before any request is prepared.
        if (rnVersion == 0) {
            throw new ProtocolException(702, "This method is unavailable for version 1.1.");
        }

        // The body is built before the target is chosen, so the file and HTTP outputs carry the
        // same content.
        store.prepareResponseBody();

        // A configured response file takes precedence. In that case contextObj is not used and may
        // be null.
        if (!ByteCodec.isEmpty(responseFilePath)) {
            ResponseFileWriter.writeResponseFile(store.getHeaderEntries(), store.getBodyBytes(), responseFilePath);
        }
        else {
            if (contextObj == null) {
                throw new ProtocolException(4002, "There is no HTTP environment in which to send a response.");
            }
            try {
                // The status and headers are set before any body byte is written, and the
                // Content-Length matches the exact body size. The stream is flushed but not
                // closed.
                HttpContextHelper.setStatusCode(contextObj, httpStatusCode);
                HeaderList headers = new HeaderList();
                headers.load(store.getHeaderEntries());
                headers.prepare();
                for (int i = 0; i < headers.size(); i++) {
                    HttpContextHelper.setHeader(contextObj, headers.getName(i), headers.getValue(i));
                }
                byte[] rawBody = store.getBodyBytes();
                HttpContextHelper.setContentLength(contextObj, rawBody.length);
                OutputStream os = HttpContextHelper.getOutputStream(contextObj);
                os.write(rawBody);
                os.flush();
            }
            catch (IOException ex) {
                // Write failures are reported as protocol error 304 with the cause text.
                throw new ProtocolException(304, ProtocolException.formatCause(ex));
            }
        }
    }

    /**
     * <p>Handler for progress events.</p>
     */
    @Override
    public void onProgress(int percent, String text) {
        // Without a listener, progress events are dropped.
        if (progressListener != null) {
            progressListener.onProgress(percent, text);
        }
    }

}
