package IxriRo;

/**
 * A ProtocolException from the QUIC layer that carries an error number.
 */
class QuicException extends ProtocolException {
  /**
   * Construct with a protocol error number and error message.
   */
  QuicException(int errorNumber, String msg) {
    super(errorNumber, msg);
  }

  QuicException(Throwable e, int errorNumber, String msg) {
    super(e, errorNumber, msg);
  }
}
