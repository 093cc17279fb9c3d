package IxriRo;

/**
 * Answers a request named by its four parts (RefCountedHandler; not the wire-protocol RequestHandler); sendRequestRaw answers it without post-processing.
 */
interface KeyedRequestHandler {
  Object sendRequest(String method, String endpoint, String query, String body) throws Exception;

  Object sendRequestRaw(String method, String endpoint, String query, String body) throws Exception;
}
