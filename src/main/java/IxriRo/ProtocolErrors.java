package IxriRo;

/**
 * The errors of a request that the driver refuses, by code: 400 a bad request (such as a missing
 * parameter), 404 an operation that is not supported, 405 an operation that is not allowed as
 * written (an UPDATE or DELETE without a WHERE on the table's keys).
 */
final class ProtocolErrors {
  private ProtocolErrors() {
  }

  public static ProtocolException create(int code) {
    switch (code) {
      case 400:
        return create(code, "Bad request.");
      case 404:
        return create(code, "The operation is not supported.");
      case 405:
        return create(code, "The operation is not allowed: an UPDATE or DELETE needs a WHERE clause on the table's key columns.");
      default:
        return create(code, "The request failed with code " + code + ".");
    }
  }

  public static ProtocolException create(int code, String message) {
    return new ProtocolException(code, message);
  }
}
