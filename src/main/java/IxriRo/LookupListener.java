package IxriRo;

/** Told what a service metadata (SMP) lookup finds, and asked whether to follow a redirect. */
public interface LookupListener {
  void onEndpoint(String endpointUri, String transportProfile, byte[] certificate);

  void onServiceInformation(String participantId, String participantScheme, String documentId,
      String documentScheme, String processIdentifier, String processScheme);

  void onDocumentReference(String documentId, String documentScheme, String href);

  void onLog(int level, String info, String message);

  void onError(int code, String message);

  /** accept[0] starts true; set it false to refuse the redirect. */
  void onRedirect(String url, boolean[] accept);
}
