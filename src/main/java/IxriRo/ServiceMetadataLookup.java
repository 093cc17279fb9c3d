/*
 * Queries participant lookup servers over HTTP and turns their XML answers into lookup results.
 * loadServiceGroups fetches the participant's service group and records one DocumentReference for
 * each reference it can parse. lookupService fetches one document's service metadata, follows
 * Redirect answers and records each process with its endpoints. Both build their URL in buildUrl
 * from smlDomain, participantScheme and participantId, so those three must be set first. Each
 * parsed item is also reported to the listener when the parent implements LookupListener, and
 * results accumulate until reset.
 */
package IxriRo;

import java.util.Vector;

/**
 * Looks up the service group and the service metadata of a participant.
 */
public class ServiceMetadataLookup extends HttpComponent {
  /**
   * Set only in the constructor when the parent implements LookupListener; while it is null, every
   * notify and fire method does nothing.
   */
  private LookupListener listener = null;
  private Vector documentRefs;
  private String participantId;
  private String participantScheme;
  private String documentId;
  private Vector/* <ProcessInfo> */processes;
  /**
   * Starts at -1, so the indexed getters fail and the indexed setters ignore the call until it is
   * set to a valid position.
   */
  private int currentIndex;
  private String smlDomain;
  private Certificate resultHandler;

  /**
   * Holds the metadata XML to parse. When it is already non-empty, loadMetadata parses it instead
   * of downloading, and it can be supplied through the Response property.
   */
  private String responseBody;

  /**
   * Shared by encodeId and decodeId, which each set its input before reading its output.
   */
  private Encoder encoder;

  public ServiceMetadataLookup(final Object parent, final Object connection) {
    super(parent, connection);

    documentRefs = new Vector();
    participantId = null;
    participantScheme = null;
    documentId = null;
    processes = new Vector();
    currentIndex = -1;
    smlDomain = null;
    resultHandler = null;
    responseBody = null;

    encoder = new Encoder(null, connection);
    encoder.setFormat(3);
    encoder.setEncodeFlag(true);

    if (parent instanceof LookupListener) {
      this.listener = (LookupListener) parent;
    }
  }

  /**
   * Returns a collection of {@link DocumentReference} objects.
   */
  public Vector getDocumentRefs() {
    return documentRefs;
  }

  /**
   * Returns the {@link ServiceEndpoint} vector of the process at the current index.
   */
  public Vector getEndpoints() {
    // Like the other indexed getters, this has no range check. An index of -1 or past the end
    // raises ArrayIndexOutOfBoundsException from Vector.get, and a slot padded by setProcessCount
    // is null and raises NullPointerException.
    return ((ProcessInfo) processes.get(currentIndex)).getEndpoints();
  }

  /**
   * ParticipantId property.
   */
  public String getParticipantId() {
    return participantId;
  }

  public void setParticipantId(final String value) {
    participantId = value;
  }

  /**
   * Participant's scheme.
   */
  public String getParticipantScheme() {
    return participantScheme;
  }

  /* Sets participant's scheme. */
  public void setParticipantScheme(final String value) {
    participantScheme = value;
  }

  /**
   * Extension of the service information or of the service group.
   */
  public String getDocumentId() {
    return documentId;
  }

  /**
   * Sets the extension of the service information or of the service group.
   */
  public void setDocumentId(final String value) {
    documentId = value;
  }

  /**
   * Returns current count of Processes collection.
   */
  public int getProcessCount() {
    return processes.size();
  }

  /**
   * Sets number of {@link ProcessInfo} objects
   * 
   * @param value - number of {@link ProcessInfo} objects
   */
  public void setProcessCount(final int value) {
    // Vector.setSize truncates the list or pads it with null entries; it creates no ProcessInfo
    // objects.
    processes.setSize(value);
  }

  /**
   * Returns current index for {@link #getProcessIdentifier()},
   * {@link #setProcessIdentifier(String)}, {@link #getProcessExtension()} ,
   * {@link #setProcessExtension(String)}, {@link #getEndpoints()}
   */
  public int getCurrentIndex() {
    return currentIndex;
  }

  /**
   * Sets current index (0-based)
   */
  public void setCurrentIndex(final int value) {
    this.currentIndex = value;
  }

  /**
   * Returns the process identifier of the process at the current index.
   */
  public String getProcessIdentifier() {
    return ((ProcessInfo) processes.get(currentIndex)).getProcessIdentifier();
  }

  /**
   * Sets the process identifier of the process at the current index.
   */
  public void setProcessIdentifier(final String value) {
    // Out-of-range indexes are ignored without error, unlike in the getters; a null padded slot
    // still raises NullPointerException.
    if ((currentIndex >= processes.size()) || (currentIndex < 0)) {
      return;
    }

    ((ProcessInfo) processes.get(currentIndex)).setProcessIdentifier(value);
  }

  /**
   * Returns the extension of the process at the current index.
   */
  public String getProcessExtension() {
    return ((ProcessInfo) processes.get(currentIndex)).getExtension();
  }

  /* Sets the extension of the process at the current index. */
  public void setProcessExtension(final String value) {
    if ((currentIndex >= processes.size()) || (currentIndex < 0)) {
      return;
    }

    ((ProcessInfo) processes.get(currentIndex)).setExtension(value);
  }

  /**
   * Returns process scheme
   */
  public String getProcessScheme() {
    return ((ProcessInfo) processes.get(currentIndex)).getProcessScheme();
  }

  /**
   * Sets process scheme
   * 
   * @param value - process scheme
   */
  public void setProcessScheme(final String value) {
    if ((currentIndex >= processes.size()) || (currentIndex < 0)) {
      return;
    }

    ((ProcessInfo) processes.get(currentIndex)).setProcessScheme(value);
  }

  /**
   * SML domain property.
   */
  public String getSmlDomain() {
    return smlDomain;
  }

  /** SML domain property setter. */
  public void setSmlDomain(final String value) {
    smlDomain = value;
  }

  /**
   * Result handler property.
   */
  public Certificate getResultHandler() {
    return resultHandler;
  }

  /** ResultHandler property setter. */
  public void setResultHandler(final Certificate value) {
    resultHandler = value;
  }

  /**
   * Checks that the document identifier and scheme are given, then loads the
   * service metadata of that document.
   */
  public void lookupService(final String documentIdentifier, final String documentScheme) {
    // Both document values are checked here, before buildUrl checks the participant settings.
    if (TextUtil.isNullOrEmpty(documentIdentifier) || TextUtil.isNullOrEmpty(documentScheme)) {
      throw new ProtocolException("documentId and documentScheme are required.");
    }

    fetchMetadata(documentIdentifier, documentScheme);
  }

  /**
   * Builds the service group url, requests it and parses the response.
   */
  public void loadServiceGroups() {
    // Passing nulls builds the bare participant URL with no services path. Unlike lookupService,
    // this always downloads and never reads responseBody.
    final String docUri = buildUrl(null, null);
    get(docUri);
    parseServiceGroup(TextUtil.toText(getTransferredData()));
  }

  /**
   * Clears the lookup state.
   */
  @Override
  public void reset() {
    resetState();
  }

  /**
   * Handles the TransferredHeaders and Response properties, all others are
   * passed to the base class.
   */
  @Override
  protected String handleProperty(final PropertyRequest request) throws ProtocolException {
    // TransferredHeaders can only be read here; a set request for it falls through to the base
    // class.
    if (request.isProperty("TransferredHeaders") && request.isGet()) {
      return getTransferredHeaders();
    } else if (request.isProperty("Response")) {
      if (request.isGet()) {
        return (responseBody);
      } else {
        // Setting Response stores the XML that the next lookupService parses in place of a
        // download.
        responseBody = request.getValue();
        return ("");
      }
    }
    return super.handleProperty(request);
  }

  /**
   * Passes endpoint data to the {@link #listener}.
   */
  public void notifyData(final String type, final String value, final byte[] data) {
    if (listener != null) {
      // The endpoint URI arrives as type and the transport profile as value, matching the call in
      // parseServiceInformation.
      listener.onEndpoint(type, value, data);
    }
  }

  /**
   * Passes process data to the {@link #listener}.
   */
  public void notifyProcess(final String participantId, final String participantScheme, final String documentId, final String documentScheme,
      final String processIdentifier, final String processScheme) {
    if (listener != null) {
      listener.onServiceInformation(participantId, participantScheme, documentId, documentScheme, processIdentifier, processScheme);
    }
  }

  /**
   * Passes a document reference to the {@link #listener}.
   */
  public void notifyEndpoint(final String docIdentifier, final String docScheme, final String url) {
    if (listener != null) {
      // Called from parseServiceGroup once per decoded reference, with the document id, scheme and
      // original href.
      listener.onDocumentReference(docIdentifier, docScheme, url);
    }
  }

  /**
   * Passes log data to the {@link #listener}.
   */
  @Override
  public void fireLog(final int type, final String info, final String message) {
    if (listener != null) {
      listener.onLog(type, info, message);
    }
  }

  /**
   * Passes an error to the {@link #listener}.
   */
  @Override
  public void fireError(final int type, final String message) {
    if (listener != null) {
      listener.onError(type, message);
    }
  }

  /**
   * Indicates redirect URL.
   */
  @Override
  public void fireRedirect(final String url, final boolean[] accept) {
    if (listener != null) {
      // The listener may set accept[0] to false to reject the redirect; without a listener the
      // caller's default of true stands.
      listener.onRedirect(url, accept);
    }
  }

  private String buildUrl(final String docId, final String docScheme) {
    // First check parameters
    if (TextUtil.isNullOrEmpty(participantId) || TextUtil.isNullOrEmpty(participantScheme) || TextUtil.isNullOrEmpty(smlDomain)) {
      // This check sits outside the try below, so this ProtocolException is not wrapped again.
      throw new ProtocolException("participantId, participantScheme, smlDomain are required.");
    }

    String url;
    try {
      url = smlDomain;
      if (!(smlDomain.toLowerCase().startsWith("http://") || //
            smlDomain.toLowerCase().startsWith("https://"))) {

        String subdomain = "http://b-";
        // The participant id is lowercased before it is hashed.
        byte[] digest = AeadCipher.digest("MD5", TextUtil.toBytes(participantId.toLowerCase()));

        subdomain += TextUtil.toText(Encoder.toHex(digest, false));
        subdomain += "." + participantScheme;

        url = subdomain + "." + smlDomain;
      }

      if (!url.endsWith("/")) {
        url += "/";
      }

      url += encodeId(participantScheme + "::" + participantId);

      // The services segment is added only when both document values are non-empty; otherwise the
      // result is the service group URL.
      if (!(TextUtil.isNullOrEmpty(docId)) && !(TextUtil.isNullOrEmpty(docScheme))) {
        url += "/services";
        url += "/" + encodeId(docScheme + "::" + docId);
      }
    } catch (final Throwable e) {
      // Any failure while hashing or encoding is rethrown as ProtocolException carrying the
      // cause's message.
      throw new ProtocolException(e, ProtocolException.messageOf(e));
    }
    return url;
  }

  private void fetchMetadata(final String docId, final String docScheme) {
    final String documentUri = buildUrl(docId, docScheme);
    loadMetadata(documentUri);
  }

  private void loadMetadata(final String docUri) {
    // After a download the text stays in responseBody, so later lookups reuse it until reset or a
    // redirect clears it.
    if (TextUtil.isNullOrEmpty(responseBody)) {
      get(docUri);
      responseBody = TextUtil.toText(getTransferredData());
    }
    parseMetadata(responseBody);
  }

  private void parseMetadata(final String xml) {
    final XmlNavigator x = new XmlNavigator(null, runtimeContext);
    x.setBuildTree(true);
    x.parse(xml);

    // A signed wrapper is removed by parsing the inner ServiceMetadata subtree again. A document
    // with none of these roots yields no results and no error.
    if (x.hasXPath("/SignedServiceMetadata/ServiceMetadata")) {

      x.setXPath("/SignedServiceMetadata/ServiceMetadata");
      parseMetadata(x.getXSubTree());

    } else if (x.hasXPath("/ServiceMetadata/ServiceInformation")) {

      parseServiceInformation(x);

    } else if (x.hasXPath("/ServiceMetadata/Redirect")) {

      parseRedirect(x);

    }
  }

  private void parseServiceInformation(final XmlNavigator x) {
    // Get participant identifier
    if (x.hasXPath("/ServiceMetadata/ServiceInformation/ParticipantIdentifier")) {
      x.setXPath("/ServiceMetadata/ServiceInformation/ParticipantIdentifier");
      // Values from the response overwrite the configured participant id and scheme, and later
      // buildUrl calls use them.
      setParticipantId(x.getXText());
      setParticipantScheme(x.getAttribute("scheme", true));
    }

    // Get document identifier
    String encodedDocId = "";
    String docScheme = "";
    if (x.hasXPath("/ServiceMetadata/ServiceInformation/DocumentIdentifier")) {
      x.setXPath("/ServiceMetadata/ServiceInformation/DocumentIdentifier");
      encodedDocId = x.getXText();
      docScheme = x.getAttribute("scheme", true);
    }

    // Get processes
    int p = 1;
    String nodePath = "/ServiceMetadata/ServiceInformation/ProcessList/Process";
    // XPath positions are 1-based, and the loop stops at the first missing Process index;
    // endpoints are walked the same way.
    while (x.hasXPath(nodePath + "[" + p + "]")) {
      final String processPath = nodePath + "[" + p + "]";
      final ProcessInfo process = new ProcessInfo();

      if (x.hasXPath(processPath + "/ProcessIdentifier")) {
        x.setXPath(processPath + "/ProcessIdentifier");
        process.setProcessIdentifier(x.getXText());
        process.setProcessScheme(x.getAttribute("scheme", true));
      }

      if (x.hasXPath(processPath + "/ServiceEndpointList")) {
        final Vector ep = new Vector();

        int e = 1;
        while (x.hasXPath(processPath + "/ServiceEndpointList/Endpoint[" + e + "]")) {
          final ServiceEndpoint endPoint = new ServiceEndpoint();
          final String ePath = processPath + "/ServiceEndpointList/Endpoint[" + e + "]";
          x.setXPath(ePath);

          endPoint.setTransportProfile(x.getAttribute("transportProfile", true));

          // EndpointURI is preferred; EndpointReference/Address is read only when it is missing or
          // empty.
          String uri = readElement(x, ePath + "/EndpointURI");
          if (TextUtil.isNullOrEmpty(uri)) {
            uri = readElement(x, ePath + "/EndpointReference/Address");
          }
          endPoint.setEndpointUri(uri);
          // Only the text "true", in any case, sets the signature flag; missing elements read as
          // empty strings.
          endPoint.setRequireBusinessLevelSignature(TextUtil.equalsIgnoreCase(readElement(x, ePath + "/RequireBusinessLevelSignature"), "true"));
          endPoint.setMinimumAuthenticationLevel(readElement(x, ePath + "/MinimumAuthenticationLevel"));
          endPoint.setServiceActivationDate(readElement(x, ePath + "/ServiceActivationDate"));
          endPoint.setServiceExpirationDate(readElement(x, ePath + "/ServiceExpirationDate"));
          // The certificate element's text is Base64-decoded into bytes.
          endPoint.setCertificate(TextUtil.base64Decode(readElement(x, ePath + "/Certificate")));
          endPoint.setServiceDescription(readElement(x, ePath + "/ServiceDescription"));
          endPoint.setTechnicalContactUrl(readElement(x, ePath + "/TechnicalContactUrl"));
          endPoint.setTechnicalInformationUrl(readElement(x, ePath + "/TechnicalInformationUrl"));
          endPoint.setTechnicalInformationUrl(readElement(x, ePath + "/TechnicalInformationUrl"));

          if (x.hasXPath(ePath + "/Extension")) {
            x.setXPath(ePath + "/Extension");
            endPoint.setExtension(x.getXSubTree());
          }

          // The listener hears about each endpoint before it is stored, and about its process only
          // after all of that process's endpoints.
          notifyData(endPoint.getEndpointUri(), endPoint.getTransportProfile(), endPoint.getCertificate());
          ep.add(endPoint);
          e++;
        }

        process.setEndpoints(ep);
      }

      if (x.hasXPath(processPath + "/Extension")) {
        x.setXPath(processPath + "/Extension");
        process.setExtension(x.getXSubTree());
      }

      notifyProcess(participantId, //
          participantScheme, //
          encodedDocId, //
          docScheme, //
          process.getProcessIdentifier(), //
          process.getProcessScheme());

      // Processes are appended to earlier results rather than replacing them.
      processes.add(process);
      p++;
    }

    // get extension
    if (x.hasXPath("/ServiceMetadata/ServiceInformation/Extension")) {
      x.setXPath("/ServiceMetadata/ServiceInformation/Extension");
      // The service information extension is stored through setDocumentId, the same field the
      // service group extension fills.
      setDocumentId(x.getXSubTree());
    }
  }

  private void parseRedirect(final XmlNavigator x) {
    x.setXPath("/ServiceMetadata/Redirect");
    // The href is used directly as the next URL, not rebuilt through buildUrl.
    final String url = x.getAttribute("href", true);
    if (TextUtil.isNullOrEmpty(url)) {
      throw new ProtocolException("Redirect href can't be null or empty.");
    }

    // the listener may reject the redirect
    final boolean[] result = new boolean[1];
    result[0] = true;
    fireRedirect(url, result);
    if (!result[0]) {
      throw new ProtocolException("Redirect reject");
    }

    // Clearing the cached body makes loadMetadata download the redirect target, whose answer may
    // redirect again in turn.
    responseBody = null;
    loadMetadata(url);
  }

  private void parseServiceGroup(final String xml) {
    final XmlNavigator x = new XmlNavigator(null, runtimeContext);
    x.setBuildTree(true);
    x.parse(xml);

    int i = 1;
    String nodePath = "/ServiceGroup/ServiceMetadataReferenceCollection/ServiceMetadataReference";
    while (x.hasXPath(nodePath + "[" + i + "]")) {
      x.setXPath(nodePath + "[" + i + "]");
      final String docRef = x.getAttribute("href", true);

      if (!TextUtil.isNullOrEmpty(docRef)) {
        // Only hrefs that contain /services/ with text after it are used; the 10 skipped
        // characters are the length of "/services/".
        final int offset = docRef.indexOf("/services/");
        if ((offset > -1) && (docRef.length() > (offset + 10))) {
          final String encodedDocId = docRef.substring(offset + 10);
          final String decodedDocId = decodeId(encodedDocId);
          // Splits at the first "::", e.g. decoded "S::D" gives scheme S and id D. A reference
          // with no separator or with nothing after it is skipped.
          final int separator = decodedDocId.indexOf("::");
          if ((separator > -1) && (decodedDocId.length() > (separator + 2))) {
            final String docScheme = decodedDocId.substring(0, separator);
            final String docId = decodedDocId.substring(separator + 2);
            final DocumentReference docRefInfo = new DocumentReference();

            docRefInfo.setDocumentId(docId);
            docRefInfo.setDocumentScheme(docScheme);
            docRefInfo.setHref(docRef);

            documentRefs.add(docRefInfo);

            notifyEndpoint(docId, docScheme, docRef);
          }
        }
      }

      i++;
    }

    if (x.hasXPath("/ServiceGroup/Extension")) {
      x.setXPath("/ServiceGroup/Extension");
      setDocumentId(x.getXSubTree());
    }
  }

  /**
   * Clears all lookup results and settings.
   */
  @Override
  protected void resetState() {
    // Settings such as smlDomain, the participant values and resultHandler are cleared too, so
    // they must be set again before the next lookup.
    super.resetState();
    participantId = null;
    participantScheme = null;
    documentRefs = new Vector();
    documentId = null;
    processes = new Vector();
    currentIndex = -1;
    smlDomain = null;
    resultHandler = null;
    responseBody = null;
  }

  /**
   * Returns an empty string when the element is missing, so optional endpoint fields default to
   * "".
   */
  static private String readElement(final XmlNavigator x, final String path) {
    if (x.hasXPath(path)) {
      x.setXPath(path);
      return x.getXText();
    }

    return "";
  }

  /** Encodes the input string with the {@link #encoder}. */
  private String encodeId(final String input) {
    // Sets the input bytes, encodes, then reads the output; decodeId follows the same order on the
    // opposite buffers.
    encoder.setDecodedData(TextUtil.toBytes(input));
    encoder.encode();
    return TextUtil.toText(encoder.getEncodedData());
  }

  /** Decodes the input string with the {@link #encoder}. */
  private String decodeId(final String input) {
    encoder.setEncodedData(TextUtil.toBytes(input));
    encoder.decode();
    return TextUtil.toText(encoder.getDecodedData());
  }

  /**
   * Defaults are empty strings and an empty Vector, so a Process with no identifier or endpoint
   * list reads as empty values.
   */
  class ProcessInfo {
    private String processIdentifier;
    private String extension;
    private String processScheme;
    private Vector /* <ServiceEndpoint> */endpoints;

    public ProcessInfo() {
      endpoints = new Vector();
      processIdentifier = "";
      extension = "";
      processScheme = "";
    }

    /**
     * get Extension
     */
    public String getExtension() {
      return extension;
    }

    /**
     * set Extension
     */
    public void setExtension(final String value) {
      extension = value;
    }

    /**
     * get ProcessIdentifier
     */
    public String getProcessIdentifier() {
      return processIdentifier;
    }

    /**
     * Sets ProcessIdentifier
     */
    public void setProcessIdentifier(final String value) {
      processIdentifier = value;
    }

    /**
     * get Process Scheme
     */
    public String getProcessScheme() {
      return processScheme;
    }

    /**
     * Sets Process Scheme
     */
    public void setProcessScheme(final String value) {
      processScheme = value;
    }

    /**
     * get Endpoints Vector of {@link ServiceEndpoint}
     */
    public Vector /* <ServiceEndpoint> */getEndpoints() {
      return endpoints;
    }

    /**
     * Sets Endpoints Vector of {@link ServiceEndpoint}
     * 
     * @param value - vector of {@link ServiceEndpoint}
     */
    public void setEndpoints(final Vector value) /* <ServiceEndpoint> */{
      // Replaces the vector reference held by this process.
      endpoints = value;
    }
  }
}
