package IxriRo;

/** QUIC transport parameters (RFC 9000, section 18.2) of one endpoint. */
class TransportParameters {
  public long maxData = 1048576;
  public long maxStreamDataLocalBidi = 262144;
  public long maxStreamDataRemoteBidi = 262144;
  public long maxStreamDataUni = 262144;
  public long maxStreamsBidi = 100;
  public long maxStreamsUni = 100;
  /** Milliseconds. */
  public long maxAckDelay = 25;
  public long ackDelayExponent = 3;
  public long maxIdleTimeout = 30000;
}
